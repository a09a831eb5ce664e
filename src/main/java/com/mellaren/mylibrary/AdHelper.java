/*
 * Drives one banner AdView and one interstitial. initialize() enables ads, starts the Mobile Ads
 * SDK with appId, shows and loads the banner, then builds an interstitial whose
 * InterstitialReloader listener requests a new one after each close. shouldShowAd() paces
 * interstitials by counting only calls made while one is loaded, and showInterstitial() displays
 * it. The pause, resume and destroy methods forward to the banner unless the caller passes
 * purchased as true. Until initialize() runs, interstitialAd is null, so shouldShowAd() returns
 * false and showInterstitial() does nothing.
 */
package com.mellaren.mylibrary;

import android.content.Context;
import android.view.View;

import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;

public final class AdHelper {

    private final AdView adView;
    private final String adUnitId;
    private final String appId;
    private final Context context;

    private final int adInterval;

    private int adCounter;
    private InterstitialAd interstitialAd;
    private boolean adsEnabled;

    /**
     * Only stores its arguments and fixes adInterval at 10; no SDK call or ad request happens
     * until initialize().
     */
    public AdHelper(final Context context,
                    final AdView adView,
                    final String adUnitId,
                    final String appId) {
        super();
        this.context = context;
        this.adView = adView;
        this.adUnitId = adUnitId;
        this.appId = appId;
        this.adInterval = 10;
    }

    /**
     * Static accessor used by InterstitialReloader; returns null before initialize().
     */
    public static InterstitialAd getInterstitialAd(final AdHelper adHelper) {
        return adHelper.interstitialAd;
    }

    /**
     * Purchased callers skip this because BillingActivity.onSuccess has already destroyed the
     * banner through hideAds().
     */
    public final void destroyAds(final boolean purchased) {
        if (!purchased) adView.destroy();
    }

    public final void pauseAds(final boolean purchased) {
        if (!purchased) adView.pause();
    }

    public final void resumeAds(final boolean purchased) {
        if (!purchased) adView.resume();
    }

    private void resetAds() {
        adView.setVisibility(View.GONE);
        adView.destroy();
        adsEnabled = false;
    }

    public final void hideAds() {
        adView.setVisibility(View.GONE);
        adView.destroy();
        adsEnabled = false;
    }

    public final void initialize() {
        // Set first so getAdsEnabled() reports true from here on, which keeps BillingActivity from
        // starting another consent request.
        adsEnabled = true;
        MobileAds.initialize(context, appId);
        // Shows the banner and creates the interstitial, which InterstitialReloader reloads after
        // each close.
        adView.setVisibility(View.VISIBLE);
        adView.loadAd(new AdRequest.Builder().build());
        interstitialAd = new InterstitialAd(context);
        interstitialAd.setAdUnitId(adUnitId);
        interstitialAd.setAdListener(new InterstitialReloader(this));
        // Loading is asynchronous; isLoaded() stays false until it finishes, so shouldShowAd()
        // returns false meanwhile.
        interstitialAd.loadAd(new AdRequest.Builder().build());
    }

    public final boolean getAdsEnabled() {
        return adsEnabled;
    }

    // True on every adInterval-th call while an interstitial is ready
    public final boolean shouldShowAd() {
        // adCounter advances only while interstitialAd.isLoaded() is true. Starting at 0, the calls at
        // counter 1, 11 and 21 return true, so the second ready call shows the first ad.
        if (interstitialAd != null && interstitialAd.isLoaded()) {
            if (adCounter % adInterval == 1) {
                adCounter++;
                return true;
            }
            adCounter++;
        }
        return false;
    }

    public final void showInterstitial() {
        if (interstitialAd != null)
            interstitialAd.show();
    }

    private final class AdEventListener extends AdListener {

        @Override
        public void onAdLoaded() {
        }
    }
}
