/*
 * Abstract base activity that joins billing, ads, consent and Remote Config. A subclass calls
 * initBilling() to fetch Remote Config and create the AdHelper and BillingHelper. It must do so
 * before onPause, onResume or onDestroy run, because those use the helpers without null checks.
 * Billing outcomes arrive in onSuccess() and onFailure(). onSuccess() hides ads, and onFailure()
 * asks ConsentHelper for consent while ads are off. ConsentHelper answers through
 * onResponseCode(), where codes 1 and 2 start ads. Codes 3 and 4 start an in-app or subscription
 * purchase, and code 5 repeats the consent request. Subclasses decide, from remoteConfig, whether
 * purchases are offered.
 */
package com.mellaren.mylibrary;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.widget.Toast;

import com.mellaren.mylibrary.iab.BillingHelper;
import com.mellaren.mylibrary.iab.BillingListener;
import com.mellaren.mylibrary.iab.ResponseCodeListener;
import com.google.android.gms.ads.AdView;

public abstract class BillingActivity extends AppCompatActivity implements BillingListener, ResponseCodeListener {

    public com.google.firebase.remoteconfig.FirebaseRemoteConfig remoteConfig;
    protected BillingHelper billingHelper;
    private AdHelper adHelper;
    private boolean remoteConfigFetched;
    /**
     * 86400 seconds: fetched values younger than one day are served from cache instead of a new
     * fetch.
     */
    private final long cacheExpirySeconds = 24 * 60 * 60L;
    private boolean purchased;
    private boolean gdprMode;

    /**
     * Returns the config at once, before the asynchronous fetch completes; until then, reads see
     * the defaults from defaultsResId.
     */
    private com.google.firebase.remoteconfig.FirebaseRemoteConfig fetchRemoteConfig(final int defaultsResId) {
        final com.google.firebase.remoteconfig.FirebaseRemoteConfig config = com.google.firebase.remoteconfig.FirebaseRemoteConfig.getInstance();
        config.setConfigSettings(new com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings.Builder()
                .setDeveloperModeEnabled(false)
                .build());
        // Defaults are set before fetching so every key has a value whether the fetch is pending
        // or fails.
        config.setDefaults(defaultsResId);
        config.fetch(cacheExpirySeconds)
                .addOnCompleteListener(new com.google.android.gms.tasks.OnCompleteListener<Void>() {
                    @Override
                    public final void onComplete(final com.google.android.gms.tasks.Task<Void> task) {
                        // Only a successful fetch sets remoteConfigFetched and calls activateFetched();
                        // after a failure the defaults from defaultsResId stay in effect.
                        if (task.isSuccessful()) {
                            remoteConfigFetched = true;
                            config.activateFetched();
                        }
                    }
                });
        return config;
    }

    /**
     * Adds the fragment without a container, as needed for dialog fragments; commit() is
     * asynchronous and throws IllegalStateException after the activity has saved its state.
     */
    public final void showFragment(final Fragment fragment, final String tag) {
        getSupportFragmentManager().beginTransaction().add(fragment, tag).commit();
    }

    protected final void initBilling(final AdView adView,
                                     final String appId,
                                     final String devPayload,
                                     final int defaultsResId,
                                     final String rsaKey,
                                     final String adUnitId) {
        // remoteConfig is assigned here, so isInAppAvailable and isSubscriptionAvailable only get
        // a non-null config after initBilling().
        remoteConfig = fetchRemoteConfig(defaultsResId);
        adHelper = new AdHelper(this, adView, adUnitId, appId);
        billingHelper = new BillingHelper(this, rsaKey, devPayload);
        billingHelper.setListener(this);
    }

   @Override
   public void onMessage(final String msg) {
   }

   @Override
   public void onError(final String action, final String errI) {
   }

   public abstract boolean isInAppAvailable(com.google.firebase.remoteconfig.FirebaseRemoteConfig remoteConfig);

    protected final void openUrl(final String urlString) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(urlString));
        // Catches every exception, including ActivityNotFoundException when no app handles the
        // URL; the failure is only logged.
        try {
            startActivity(intent);
        } catch (Exception e1) {
            e1.printStackTrace();
        }
    }

    protected final void shareApp(final String title, final String details) {
        Intent sharingIntent = new Intent(Intent.ACTION_SEND);
        sharingIntent.setType("text/plain");
        sharingIntent.putExtra(Intent.EXTRA_SUBJECT, title);
        sharingIntent.putExtra(Intent.EXTRA_TEXT, details);
        try {
            startActivity(Intent.createChooser(sharingIntent, "Share App"));
        } catch (ActivityNotFoundException anfe) {
            anfe.printStackTrace();
        }
    }

    public abstract boolean isSubscriptionAvailable(com.google.firebase.remoteconfig.FirebaseRemoteConfig remoteConfig);

    @Override
    public void onResponseCode(final int code) {
        // Codes 1 and 2 come from ConsentHelper's stored consent status; 2 also sets gdprMode,
        // which showPurchaseDialog passes on to PurchaseDialog.
        switch (code) {
            case 1:
                adHelper.initialize();
                break;
            case 2:
                gdprMode = true;
                adHelper.initialize();
                break;
            case 3:
                // Billing starts only when BillingHelper is not already connected and the subclass
                // allows in-app purchases; otherwise the user sees the ml_option_na toast. "inapp"
                // and "subs" are the Play Billing product types.
                if (!BillingHelper.connectionState.isConnected() && isInAppAvailable(remoteConfig)) {
                    billingHelper.start(true, "inapp");
                } else
                    Toast.makeText(this, getString(R.string.ml_option_na), Toast.LENGTH_SHORT).show();
                break;
            case 4:
                if (!BillingHelper.connectionState.isConnected() && isSubscriptionAvailable(remoteConfig)) {
                    billingHelper.start(true, "subs");
                } else
                    Toast.makeText(this, getString(R.string.ml_option_na), Toast.LENGTH_SHORT).show();
                break;
            case 5:
                // Skipped once ads run, so consent is not asked again during the session.
                if (!adHelper.getAdsEnabled())
                    new ConsentHelper(this).requestConsentStatus();
                break;
            default:
                break;
        }
    }

    protected final boolean getPurchased() {
        return purchased;
    }

    protected final BillingHelper getBillingHelper() {
        return billingHelper;
    }

    @Override
    public void onSuccess() {
        purchased = true;
        adHelper.hideAds();
    }

    @Override
    public void onFailure() {
        purchased = false;
        if (!adHelper.getAdsEnabled())
            new ConsentHelper(this).requestConsentStatus();
    }

    protected final boolean tryShowInterstitial() {
        // purchased is checked first so the short-circuit leaves adCounter untouched for
        // purchasing users.
        if (!purchased && adHelper.shouldShowAd()) {
            adHelper.showInterstitial();
            return true;
        }
        return false;
    }

    @Override
    protected void onActivityResult(final int request, final int response, final Intent data) {
        // BillingHelper gets the result first; only a false return passes it to the default
        // handling.
        if (!billingHelper.onActivityResult(request, response, data))
            super.onActivityResult(request, response, data);
    }

    @Override
    protected void onDestroy() {
        // Ads are released before the activity is torn down; the listener is cleared before
        // disconnecting, so BillingHelper no longer points at this activity.
        adHelper.destroyAds(purchased);
        super.onDestroy();
        billingHelper.setListener(null);
        billingHelper.disconnect();
    }

    @Override
    protected void onPause() {
        // Ads pause before super.onPause and resume after super.onResume, mirroring the lifecycle
        // order.
        adHelper.pauseAds(purchased);
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        adHelper.resumeAds(purchased);
    }

    protected final void showPurchaseDialog() {
        Bundle bundle = new Bundle();
        bundle.putBoolean("gdpr_mode", gdprMode);
        // Unlike ConsentHelper's dialog, this purchase dialog leaves the GDPR option disabled.
        bundle.putBoolean("gdpr_enable_option", false);
        PurchaseDialog dlg = new PurchaseDialog();
        dlg.setArguments(bundle);
        showFragment(dlg, "purchase_dlg_tag");
    }
}
