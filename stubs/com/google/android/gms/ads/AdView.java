// Stand-in for Google Play services' AdView (com.google.android.gms.ads), which no registry serves.
// A plain FrameLayout that inflates from layout XML; it shows no ad, since there is no ad server.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.FrameLayout;

public final class AdView extends FrameLayout {

    public AdView(Context context) {
        super(context);
    }

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void loadAd(AdRequest request) {
        Log.i("Ads", "AdView loadAd: no ad server, nothing shown");
    }

    public void pause() {
        Log.i("Ads", "AdView pause");
    }

    public void resume() {
        Log.i("Ads", "AdView resume");
    }

    public void destroy() {
        Log.i("Ads", "AdView destroy");
        removeAllViews();
    }
}
