/*
 * Decides whether ads may start from a status stored under gdpr_status_key_v1 and the consent
 * SDK's location check. requestConsentStatus() reports a stored 1 or 2 at once, then requests a
 * consent update. Its callback shows the consent PurchaseDialog, stores and reports 1, or adjusts
 * the stored value so that only the next call sees the change. Results reach the context only if
 * it implements ResponseCodeListener, as BillingActivity does. There, codes 1 and 2 initialize
 * ads, and a failed update also reports 1.
 */
package com.mellaren.mylibrary;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;

import com.mellaren.mylibrary.iab.ResponseCodeListener;
import com.google.ads.consent.ConsentInfoUpdateListener;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;

public final class ConsentHelper {

    private final Context context;

    private final ConsentInformation consentInformation;
    private final SharedPreferences preferences;


    public ConsentHelper(final Context context) {
        super();
        this.context = context;
        consentInformation = ConsentInformation.getInstance(this.context);
        preferences = PreferenceManager.getDefaultSharedPreferences(this.context);
    }

    /**
     * Unlike showPurchaseDialog, this enables the GDPR option. Nothing is shown when the context
     * is not an AppCompatActivity instance.
     */
    private void showConsentDialog() {
        PurchaseDialog dlg = new PurchaseDialog();
        Bundle bundle = new Bundle();
        bundle.putBoolean("gdpr_mode", true);
        bundle.putBoolean("gdpr_enable_option", true);
        dlg.setArguments(bundle);
        AppCompatActivity activity = context instanceof AppCompatActivity ? (AppCompatActivity) context : null;
        if (activity != null)
            activity.getSupportFragmentManager().beginTransaction().add(dlg, "consent_dlg_tag").commit();
    }

    public final void requestConsentStatus() {
        ConsentInfoUpdateListener listener;
        // Single-element holder so the callback can update the stored status
        final int[] status = { preferences.getInt("gdpr_status_key_v1", 0) };
        // Reported before the network update so ads can start without waiting; the callback may
        // change the stored value but never retracts this report.
        if (status[0] == 1 || status[0] == 2) {
            ResponseCodeListener responseListener = context instanceof ResponseCodeListener ? (ResponseCodeListener) context : null;
            if (responseListener != null) responseListener.onResponseCode(status[0]);
        }
        String[] publisherIds = new String[] { context.getString(R.string.ml_publisher_id) };
        listener = new ConsentInfoUpdateListener() {
            @Override
            public void onConsentInfoUpdated(final ConsentStatus consentStatus) {
                // True both inside the EEA and when the location cannot be determined.
                final boolean inEea = consentInformation.isRequestLocationInEeaOrUnknown();
                switch (status[0]) {
                    case 0:
                        // Example outside the EEA on a fresh install: stored 0, so 1 is saved and
                        // reported and ads start; the next call then reports 1 at once.
                        if (inEea) {
                            showConsentDialog();
                        } else {
                            status[0] = 1;
                            preferences.edit().putInt("gdpr_status_key_v1", status[0]).apply();
                            ResponseCodeListener responseListener = context instanceof ResponseCodeListener ? (ResponseCodeListener) context : null;
                            if (responseListener != null) responseListener.onResponseCode(status[0]);
                        }
                        break;
                    case 1:
                        // Resets to 0 without affecting the 1 already reported in this run; the
                        // next call finds 0 and shows the consent dialog.
                        if (inEea)
                            preferences.edit().putInt("gdpr_status_key_v1", 0).apply();
                        break;
                    case 2:
                        // Stores 1 silently: 2 was already reported at the start, and the next
                        // call reports 1 instead.
                        if (!inEea)
                            preferences.edit().putInt("gdpr_status_key_v1", 1).apply();
                        break;
                    default:
                        break;
                }
            }

            @Override
            public void onFailedToUpdateConsentInfo(final String errorDescription) {
                ResponseCodeListener responseListener = context instanceof ResponseCodeListener ? (ResponseCodeListener) context : null;
                // Any update failure reports 1, which BillingActivity treats like a non-GDPR
                // status and starts ads.
                if (responseListener != null) responseListener.onResponseCode(1);
            }
        };
        consentInformation.requestConsentInfoUpdate(publisherIds, listener);
    }

    public final Context getContext() {
        return context;
    }
}
