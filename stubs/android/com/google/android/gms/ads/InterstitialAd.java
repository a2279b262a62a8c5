// Stand-in for the ad SDK's InterstitialAd (the ad service is not rebuilt here): its loads always
// fail, as no ad network answers, so it is never loaded and show() changes nothing.
package com.google.android.gms.ads;

import android.content.Context;

public class InterstitialAd {

    AdListener listener;
    private String adUnitId;

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdListener(AdListener listener) {
        this.listener = listener;
    }

    public void loadAd(AdRequest request) {
        AdRequest.failLoad(this);
    }

    public boolean isLoaded() {
        return false;
    }

    public void show() {
    }
}
