// Stand-in for the ads consent library's ConsentInfoUpdateListener (com.google.ads.consent), which no
// registry serves.
package com.google.ads.consent;

public abstract class ConsentInfoUpdateListener {

    public abstract void onConsentInfoUpdated(ConsentStatus consentStatus);

    public abstract void onFailedToUpdateConsentInfo(String errorDescription);
}
