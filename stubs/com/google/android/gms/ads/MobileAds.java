/* Stand-in for the ads SDK, which no registry serves: no network, no real ads. */
package com.google.android.gms.ads;

import android.content.Context;

public final class MobileAds {
    private static boolean loadsFail;

    private MobileAds() {
    }

    public static void initialize(Context context) {
    }

    /** Set only by tests: while true, every ad load fails. */
    public static void setLoadsFail(boolean fail) {
        loadsFail = fail;
    }

    static boolean loadsFail() {
        return loadsFail;
    }
}
