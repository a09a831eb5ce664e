// Stand-in for Google Play services' InterstitialAd (com.google.android.gms.ads), which no registry
// serves. There is no ad server, so a load request is logged and no ad ever becomes loaded.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.Log;

public final class InterstitialAd {

    private boolean loaded;
    private String adUnitId;
    private AdListener adListener;

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    public boolean isLoaded() {
        return loaded;
    }

    /**
     * adListener is stored but never called here; the library calls onAdLoaded when a load
     * succeeds.
     */
    public void loadAd(AdRequest request) {
        Log.i("Ads", "InterstitialAd loadAd " + adUnitId + ": no ad server, nothing loaded");
    }

    public void show() {
        if (loaded) {
            Log.i("Ads", "InterstitialAd show");
        }
    }
}
