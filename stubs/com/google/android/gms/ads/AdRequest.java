// Stand-in for Google Play services' AdRequest (com.google.android.gms.ads), which no registry serves.
// Holds nothing: the stand-in ads have no server to send a request to.
package com.google.android.gms.ads;

public final class AdRequest {

    private AdRequest() {
    }

    public static final class Builder {
        public Builder() {
        }

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
