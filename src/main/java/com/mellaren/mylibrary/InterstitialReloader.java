/*
 * Listener that AdHelper.initialize() attaches to the interstitial; after each close it requests a
 * new ad, so later shouldShowAd() calls can find one loaded again.
 */
package com.mellaren.mylibrary;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

public final class InterstitialReloader extends AdListener {

    final AdHelper adHelper;

    InterstitialReloader(final AdHelper adHelper) {
        super();
        this.adHelper = adHelper;
    }

    @Override
    public void onAdClosed() {
        InterstitialAd interstitial = AdHelper.getInterstitialAd(adHelper);
        if (interstitial != null)
            interstitial.loadAd(new AdRequest.Builder().build());
    }
}
