// Stand-in for Google Play services' MobileAds (com.google.android.gms.ads), which no registry serves.
// initialize only logs the app id it is given.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.Log;

public final class MobileAds {

    private MobileAds() {
    }

    public static void initialize(Context context, String applicationCode) {
        Log.i("Ads", "MobileAds initialize " + applicationCode);
    }
}
