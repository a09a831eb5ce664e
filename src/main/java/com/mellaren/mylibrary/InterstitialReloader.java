package com.mellaren.mylibrary;

import com.google.android.gms.ads.a_2;
import com.google.android.gms.ads.c_2;
import com.google.android.gms.ads.g;

public final class InterstitialReloader extends a_2 {

    final AdHelper adHelper;

    InterstitialReloader(final AdHelper adHelper) {
        super();
        this.adHelper = adHelper;
    }

    @Override
    public void b() {
        // Builds a fresh request for the existing interstitial; does nothing while none exists.
        g interstitial = AdHelper.getInterstitialAd(adHelper);
        if (interstitial != null)
            interstitial.a(new c_2.a().a());
    }
}
