/* Stand-in for the ads SDK's rewarded ad: every load answers with an ad unless loads fail; a show earns its reward unless the user closes it early. */
package com.google.android.gms.ads.rewarded;

import android.app.Activity;
import android.content.Context;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenAd;
import com.google.android.gms.ads.OnUserEarnedRewardListener;

public class RewardedAd extends FullScreenAd {
    private static boolean closedEarly;

    /** Set only by tests: while true, the user closes each rewarded ad before it earns its reward. */
    public static void setClosedEarly(boolean early) {
        closedEarly = early;
    }

    public static void load(Context context, String adUnitId, AdRequest request,
            RewardedAdLoadCallback callback) {
        answerLoad(adUnitId, new RewardedAd(), callback);
    }

    public void show(Activity activity, OnUserEarnedRewardListener listener) {
        present(() -> {
            if (!closedEarly) {
                listener.onUserEarnedReward(new RewardItem("coins", 1));
            }
        });
    }
}
