/* Stand-in for the ads SDK's banner: a plain view that keeps the requests it is given. */
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import java.util.ArrayList;
import java.util.List;

public class AdView extends View {
    private final List<AdRequest> requests = new ArrayList<>();

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void loadAd(AdRequest request) {
        requests.add(request);
    }

    public List<AdRequest> getRequests() {
        return requests;
    }
}
