// Stand-in for Google Play services' AdListener (com.google.android.gms.ads), which no registry serves.
// Empty callbacks for subclasses to override.
package com.google.android.gms.ads;

public abstract class AdListener {

    public void onAdClosed() {
    }

    public void onAdLoaded() {
    }
}
