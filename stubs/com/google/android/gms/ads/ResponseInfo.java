/* Stand-in for the ads SDK's response info: which ad unit answered. */
package com.google.android.gms.ads;

public class ResponseInfo {
    private final String adUnitId;

    public ResponseInfo(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    @Override
    public String toString() {
        return "ResponseInfo(" + adUnitId + ")";
    }
}
