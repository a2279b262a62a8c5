/*
 * Holds the banner and interstitial ads as static state shared across activities. initAds loads
 * the banner found in the given activity as the top banner and prepares the interstitial.
 * loadBanner keeps a banner hidden until it loads; on failure it stores a retry runnable and a
 * handler in static fields of either ActivityMainScreen or ActivityFullScreen.
 * scheduleBannerRefresh and cancelBannerRefresh repost or remove that stored runnable.
 * showInterstitial requires initInterstitial to have run first, since interstitialAd is only
 * created there.
 */
package com.cyvonex.wallpapers.model;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.picturefyapps.kawaiicatswallpapers.R;
import com.cyvonex.wallpapers.ActivityFullScreen;
import com.cyvonex.wallpapers.ActivityMainScreen;

public class AdsManager {

    /**
     * The last banner loaded for each side; pauseBanner and scheduleBannerRefresh act on these.
     */
    private static AdView topBannerAd;
    private static AdView bottomAdView;
    private static InterstitialAd interstitialAd;
    /**
     * Nothing in this class changes it, so every request built with it carries npa "0".
     */
    private static boolean personalizedAds = true;

    public static void initAds(Activity activity) {
        loadBanner(activity, true);
        initInterstitial(activity);
    }

    public static void loadBanner(final Activity activity, boolean top) {
        // The top and bottom banners are both looked up by the same view id, in whichever activity
        // is passed.
        final AdView adView = activity.findViewById(R.id.adView);

        Bundle extras = new Bundle();
        // The npa extra is "0" for personalized ads and "1" for non-personalized ones.
        extras.putString("npa", personalizedAds ? "0" : "1");

        final AdRequest adRequest =
                new AdRequest.Builder()
                        .addNetworkExtrasBundle(AdMobAdapter.class, extras)
                        .build();

        adView.loadAd(adRequest);
        // The banner stays GONE until onAdLoaded makes it VISIBLE; a failed load keeps it GONE.
        adView.setVisibility(View.GONE);
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdFailedToLoad(int errorCode) {
                super.onAdFailedToLoad(errorCode);
                adView.setVisibility(View.GONE);

                // Retry the banner (and the interstitial if needed) after a delay
                if (top) {
                    // Each failure replaces that activity's handler and runnable with new ones.
                    // The retry reuses this same banner request, npa extra included, after 5000
                    // ms, and also reloads the interstitial if it is not loaded, using a plain
                    // request without the extra.
                    ActivityMainScreen.handler = new Handler(Looper.getMainLooper());
                    ActivityMainScreen.refreshRunnable = new Runnable() {
                        @Override
                        public void run() {
                            adView.loadAd(adRequest);

                            if (!interstitialAd.isLoaded()) {
                                interstitialAd.loadAd(new AdRequest.Builder().build());
                            }
                        }
                    };
                    ActivityMainScreen.handler.postDelayed(ActivityMainScreen.refreshRunnable, 5000);
                }else{
                    ActivityFullScreen.handler = new Handler(Looper.getMainLooper());
                    ActivityFullScreen.refreshRunnable = new Runnable() {
                        @Override
                        public void run() {
                            adView.loadAd(adRequest);

                            if (!interstitialAd.isLoaded()) {
                                interstitialAd.loadAd(new AdRequest.Builder().build());
                            }
                        }
                    };
                    ActivityFullScreen.handler.postDelayed(ActivityFullScreen.refreshRunnable, 5000);
                }
            }

            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                adView.setVisibility(View.VISIBLE);
            }
        });

        // Recorded once the listener is set, so pauseBanner and scheduleBannerRefresh can reach
        // this view even before its load finishes.
        if (top)
            topBannerAd = adView;
        else
            bottomAdView = adView;
    }

    /**
     * The null checks let this be called before any banner of that side has been loaded.
     */
    public static void pauseBanner(boolean top) {
        if (top) {
            if (topBannerAd == null)
                return;
            topBannerAd.pause();
        } else {
            if (bottomAdView == null)
                return;
            bottomAdView.pause();
        }
    }

    public static void showInterstitial(Activity activity) {
        // When nothing is loaded yet, this call only starts a load; the ad is shown only by a
        // later call that finds it loaded.
        if (interstitialAd.isLoaded())
            interstitialAd.show();
        else {
            interstitialAd.loadAd(new AdRequest.Builder().build());
        }
    }

    public static void scheduleBannerRefresh(boolean top) {
        if (top) {
            // Reposts the stored retry only while the banner is still GONE (not yet loaded, or
            // failed), and only after a failure has created the handler and runnable. Example: a
            // failed top banner stays GONE, so calling this posts the retry again 5000 ms later.
            if (topBannerAd == null || topBannerAd.getVisibility() != View.GONE || ActivityMainScreen.handler == null || ActivityMainScreen.refreshRunnable == null)
                return;
            ActivityMainScreen.handler.postDelayed(ActivityMainScreen.refreshRunnable, 5000);
        } else {
            if (bottomAdView == null || bottomAdView.getVisibility() != View.GONE || ActivityFullScreen.handler == null || ActivityFullScreen.refreshRunnable == null)
                return;
            ActivityFullScreen.handler.postDelayed(ActivityFullScreen.refreshRunnable, 5000);
        }
    }

    public static void cancelBannerRefresh(boolean top) {
        if (top) {
            if (ActivityMainScreen.handler == null || ActivityMainScreen.refreshRunnable == null)
                return;
            // Removes any pending retry; the handler and runnable stay stored, so a later
            // scheduleBannerRefresh can post the retry again.
            ActivityMainScreen.handler.removeCallbacks(ActivityMainScreen.refreshRunnable);
        } else {
            if (ActivityFullScreen.handler == null || ActivityFullScreen.refreshRunnable == null)
                return;
            ActivityFullScreen.handler.removeCallbacks(ActivityFullScreen.refreshRunnable);
        }
    }

    private static void initInterstitial(Activity activity) {
        // Prepare the interstitial ad and reload it whenever it is closed
        String interstitialAdId = activity.getResources().getString(R.string.generalNumber);
        interstitialAd = new InterstitialAd(activity);
        interstitialAd.setAdUnitId(interstitialAdId);

        Bundle extras = new Bundle();
        extras.putString("npa", personalizedAds ? "0" : "1");

        AdRequest adRequest = new AdRequest.Builder()
                .addNetworkExtrasBundle(AdMobAdapter.class, extras)
                .build();
        interstitialAd.loadAd(adRequest);

        interstitialAd.setAdListener(new AdListener() {

            @Override
            public void onAdLoaded() {
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
            }

            @Override
            public void onAdOpened() {
            }

            @Override
            public void onAdLeftApplication() {
            }

            @Override
            public void onAdClosed() {
                // Closing the ad starts loading the next one, with a plain request that carries no
                // npa extra.
                interstitialAd.loadAd(new AdRequest.Builder().build());
            }
        });
    }

}
