/* Stand-in for the ads SDK: what its interstitial and rewarded ads share. Each answers on the main looper. */
package com.google.android.gms.ads;

import android.os.Handler;
import android.os.Looper;

public abstract class FullScreenAd {
    private FullScreenContentCallback fullScreenContentCallback;

    public FullScreenContentCallback getFullScreenContentCallback() {
        return fullScreenContentCallback;
    }

    public void setFullScreenContentCallback(FullScreenContentCallback callback) {
        fullScreenContentCallback = callback;
    }

    /** Reports the show, runs whileShown (the reward), then reports the dismissal. */
    protected void present(Runnable whileShown) {
        new Handler(Looper.getMainLooper()).post(() -> {
            FullScreenContentCallback callback = fullScreenContentCallback;
            if (callback != null) {
                callback.onAdShowedFullScreenContent();
            }
            whileShown.run();
            if (callback != null) {
                callback.onAdDismissedFullScreenContent();
            }
        });
    }

    /** Hands the loaded ad to the callback, or a "no fill" error while loads fail. */
    protected static <AdT extends FullScreenAd> void answerLoad(String adUnitId, AdT ad,
            AdLoadCallback<AdT> callback) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (MobileAds.loadsFail()) {
                callback.onAdFailedToLoad(new LoadAdError(3, "No fill", new ResponseInfo(adUnitId)));
            } else {
                callback.onAdLoaded(ad);
            }
        });
    }
}
