// Stand-in for the ad SDK's AdMob mediation adapter (the ad service is not rebuilt here): only the
// class, which keys the network extras of an AdRequest.
package com.google.ads.mediation.admob;

public class AdMobAdapter {
}
