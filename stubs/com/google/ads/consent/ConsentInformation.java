// Stand-in for the ads consent library's ConsentInformation (com.google.ads.consent), which no registry
// serves. There is no consent server: the request location stays unknown (so it counts as "in the EEA
// or unknown"), and the status is the one this object keeps, UNKNOWN until set. An update answers on
// the main thread, as the library does.
package com.google.ads.consent;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.Arrays;

public final class ConsentInformation {

    private static ConsentInformation instance;

    private ConsentStatus consentStatus = ConsentStatus.UNKNOWN;

    private ConsentInformation() {
    }

    public static synchronized ConsentInformation getInstance(Context context) {
        if (instance == null) {
            instance = new ConsentInformation();
        }
        return instance;
    }

    /** The location is unknown without a server, which the library reports as true. */
    public boolean isRequestLocationInEeaOrUnknown() {
        return true;
    }

    public void requestConsentInfoUpdate(String[] publisherIds, final ConsentInfoUpdateListener listener) {
        Log.i("Consent", "requestConsentInfoUpdate " + Arrays.toString(publisherIds) + ": no server, location unknown");
        // The listener's onFailedToUpdateConsentInfo is never called here, whereas the library
        // calls it when the consent server cannot be reached.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onConsentInfoUpdated(consentStatus);
            }
        });
    }
}
