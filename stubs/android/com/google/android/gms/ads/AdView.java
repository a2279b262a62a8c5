// Stand-in for the ad SDK's banner view (the ad service is not rebuilt here): an empty view whose
// loads always fail, as no ad network answers.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View {

    AdListener listener;

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void loadAd(AdRequest request) {
        AdRequest.failLoad(this);
    }

    public void setAdListener(AdListener listener) {
        this.listener = listener;
    }

    /** Nothing runs in the view, so there is nothing to pause. */
    public void pause() {
    }
}
