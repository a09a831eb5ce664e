/*
 * Drives MainActivity through its purchase, consent and ads paths under Robolectric. The outcomes
 * are checked through the fragment manager, the default shared preferences, toasts and the Ads
 * log. setUp applies a device and installs the billing service; start builds and records each
 * activity, so tearDown can destroy them and reset the static BillingHelper connection state.
 * Consent is held in the gdpr_status_key_v1 preference, which a test sets before start. Ad starts
 * are counted from "MobileAds initialize" log lines, and idle gives the billing worker thread real
 * time between looper runs.
 */
package com.mellaren.wificls;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.design.widget.NavigationView;
import android.support.v4.app.DialogFragment;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import com.mellaren.mylibrary.iab.BillingHelper;
import com.mellaren.mylibrary.iab.BillingListener;
import com.mellaren.wificls.activities.MainActivity;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/**
 * The purchase check, consent and ads as MainActivity joins them, against the unpaid billing stand-in, the consent
 * stand-in (no server: location unknown) and remote config from remote_config_defaults.xml.
 */
@RunWith(RobolectricTestRunner.class)
public class PurchaseFlowTest {
    /**
     * These are the default preferences MainActivity reads, so a test writes them before start to
     * shape what the activity does.
     */
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    /**
     * Holds every controller start creates, so tearDown can take each activity down.
     */
    private final List<ActivityController<MainActivity>> started = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        // The device is connected to Home, and Home is the one network in the scan.
        Device.apply(Device.of("conn.ssid=Home", "conn.ip=192.168.1.20", "scan.0=Home,02:00:00:00:00:01,-50,2437,[WPA2-PSK-CCMP][ESS]"));
        PlayStore.install();
        // commit rather than apply writes synchronously, so the value is stored before any
        // activity starts.
        prefs.edit().putBoolean(RuntimeEnvironment.getApplication().getString(R.string.ml_startup_info_key), false).commit();
    }

    @After
    public void tearDown() {
        for (ActivityController<MainActivity> c : started) {
            // Each activity runs to destroy, so none outlives its test.
            c.pause().stop().destroy();
        }
        // connectionState is static and shared by all tests; resetting it keeps a connected flag
        // from leaking into the next test.
        BillingHelper.connectionState.setConnected(false);
    }

    @Test
    public void unpaidStartAsksForConsentAndAdsChoiceIsStoredAndReportedNextTime() throws Exception {
        MainActivity activity = start();
        // With no purchase, the options item shows and the channels screen stays closed.
        assertTrue(optionsItem(activity).isVisible());
        select(activity, R.id.channels);
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("channel"));

        // The consent dialog can't be cancelled and has no exit button, so the user must answer
        // it.
        View consent = dialog(activity, "consent_dlg_tag");
        assertFalse(((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("consent_dlg_tag")).isCancelable());
        assertEquals(View.GONE, consent.findViewById(R.id.ml_exit_button).getVisibility());
        assertEquals(View.VISIBLE, consent.findViewById(R.id.ml_privacy_link).getVisibility());
        // Ticking the ads box and then accepting stores status 2, starts ads once and closes the
        // dialog.
        consent.findViewById(R.id.ml_ads_cb).performClick();
        consent.findViewById(R.id.ml_positive_button).performClick();
        idle(0);
        assertEquals(2, prefs.getInt("gdpr_status_key_v1", 0));
        assertEquals(1, adsInitialized());
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("consent_dlg_tag"));

        // A second start finds status 2, asks nothing and starts ads again, which brings the count
        // to 2.
        MainActivity next = start();
        assertNull(next.getSupportFragmentManager().findFragmentByTag("consent_dlg_tag"));
        assertEquals(2, adsInitialized());
    }

    @Test
    public void optionsDialogStartsTheChosenPurchaseWhichTheStandInRefuses() throws Exception {
        // A stored status of 1 keeps the consent dialog from showing on this start, so the options
        // dialog is the one under test.
        prefs.edit().putInt("gdpr_status_key_v1", 1).commit();
        MainActivity activity = start();
        List<String> errors = recordErrors(activity);

        select(activity, R.id.nav_options);
        View options = dialog(activity, "purchase_dlg_tag");
        assertEquals(activity.getString(R.string.app_name), ((TextView) options.findViewById(R.id.ml_app_name)).getText().toString());
        assertEquals(View.VISIBLE, options.findViewById(R.id.ml_exit_button).getVisibility());
        assertEquals(View.GONE, options.findViewById(R.id.ml_ads_cb).getVisibility());
        // The buy button stays disabled until an option is ticked.
        assertFalse(options.findViewById(R.id.ml_positive_button).isEnabled());
        options.findViewById(R.id.ml_inapp_cb).performClick();
        options.findViewById(R.id.ml_positive_button).performClick();
        // 500 ms of idling gives the billing thread time to answer; the refused purchase reaches
        // the recorder as one error.
        idle(500);
        assertEquals(List.of("billing_fail: Item Unavailable [Purchase]"), errors);

        // While a billing call is marked as running, response code 4 shows the
        // option-not-available toast.
        BillingHelper.connectionState.setConnected(true); // a billing call in progress
        activity.onResponseCode(4);
        assertEquals(activity.getString(R.string.ml_option_na), ShadowToast.getTextOfLatestToast());
        BillingHelper.connectionState.setConnected(false);

        // The status goes back to 0 and the dialog closes through exit; the assertion expects no
        // consent dialog, because ads are already on in this activity.
        prefs.edit().putInt("gdpr_status_key_v1", 0).commit();
        select(activity, R.id.nav_options);
        dialog(activity, "purchase_dlg_tag").findViewById(R.id.ml_exit_button).performClick();
        idle(0);
        assertNull("ads are on: no consent asked again", activity.getSupportFragmentManager().findFragmentByTag("consent_dlg_tag"));
    }

    @Test
    public void purchaseVerifiedWithTheTestsOwnKeyUnlocks() throws Exception {
        prefs.edit().putInt("gdpr_status_key_v1", 1).commit();
        MainActivity activity = start();
        // The key pair is made inside the test, so a purchase signed with its private key verifies
        // only against a helper built from its public key.
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(1024);
        KeyPair keys = generator.generateKeyPair();
        // The purchase data names sub_premium_1y, state 0, and the app's developer payload from
        // resources.
        String data = "{\"productId\":\"sub_premium_1y\",\"purchaseState\":0,\"developerPayload\":\""
                + activity.getString(R.string.devpayload) + "\"}";
        // A SHA1withRSA signature over the data bytes, Base64-encoded into the signature extra.
        Signature signer = Signature.getInstance("SHA1withRSA");
        signer.initSign(keys.getPrivate());
        signer.update(data.getBytes());
        // The result carries response code 0, the purchase data and its signature under the extra
        // names the helper reads.
        Intent result = new Intent().putExtra("RESPONSE_CODE", 0).putExtra("INAPP_PURCHASE_DATA", data)
                .putExtra("INAPP_DATA_SIGNATURE", Base64.getEncoder().encodeToString(signer.sign()));

        // The activity's own helper gets the same result, and the assertion expects the options
        // item to stay visible.
        MainActivity.getBillingHelper(activity).onActivityResult(101, Activity.RESULT_OK, result); // the app's (empty) key
        assertTrue(optionsItem(activity).isVisible());

        // A helper built with the test's public key and the same payload, with the activity as its
        // listener, verifies the result and unlocks.
        BillingHelper own = new BillingHelper(activity, Base64.getEncoder().encodeToString(keys.getPublic().getEncoded()),
                activity.getString(R.string.devpayload));
        own.setListener(activity);
        own.onActivityResult(101, Activity.RESULT_OK, result);
        idle(0);
        // Unlocking hides the options item and the ad view, shows the unlock toast and lets the
        // channels screen open.
        assertFalse(optionsItem(activity).isVisible());
        assertEquals(View.GONE, activity.findViewById(R.id.adView).getVisibility());
        assertEquals("Premium Features Unlocked!", ShadowToast.getTextOfLatestToast());
        select(activity, R.id.channels);
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("channel"));
    }

    @Test
    public void responseCodesOneAndTwoStartAdsAndTwoPutsTheOptionsInConsentMode() throws Exception {
        prefs.edit().putInt("gdpr_status_key_v1", 1).commit();
        MainActivity activity = start();
        // The count is taken after start, so the checks below measure only what the response codes
        // add.
        int before = adsInitialized();
        // Code 1 starts ads once more and shows the ad view; the options dialog then has no ads
        // box.
        activity.onResponseCode(1);
        assertEquals(before + 1, adsInitialized());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.adView).getVisibility());
        select(activity, R.id.nav_options);
        assertEquals(View.GONE, dialog(activity, "purchase_dlg_tag").findViewById(R.id.ml_ads_cb).getVisibility());
        dialog(activity, "purchase_dlg_tag").findViewById(R.id.ml_exit_button).performClick();
        idle(0);

        // Code 2 also starts ads, and the options dialog now shows the ads box and the exit
        // button.
        activity.onResponseCode(2);
        assertEquals(before + 2, adsInitialized());
        select(activity, R.id.nav_options);
        View options = dialog(activity, "purchase_dlg_tag");
        assertEquals(View.VISIBLE, options.findViewById(R.id.ml_ads_cb).getVisibility());
        assertEquals(View.VISIBLE, options.findViewById(R.id.ml_exit_button).getVisibility());
    }

    @Test
    public void storedConsentIsReportedAtOnceAndAStoredOneIsAskedAgainWhileTheLocationIsUnknown() throws Exception {
        prefs.edit().putInt("gdpr_status_key_v1", 1).commit();
        // A stored status of 1 starts ads at once and is reset to 0.
        start();
        assertEquals(1, adsInitialized());
        assertEquals(0, prefs.getInt("gdpr_status_key_v1", -1));

        // With status 0 and the location unknown, the next start asks for consent again and starts
        // no ads, so the count stays 1.
        MainActivity next = start();
        assertEquals(1, adsInitialized());
        assertNotNull(dialog(next, "consent_dlg_tag"));
    }

    private MainActivity start() throws InterruptedException {
        // setup takes the activity through create, start, resume and visible before the idling.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        started.add(controller);
        idle(500);
        return controller.get();
    }

    private static MenuItem optionsItem(MainActivity activity) {
        return ((NavigationView) activity.findViewById(R.id.navigation_view)).getMenu().findItem(R.id.nav_options);
    }

    /**
     * A drawer item is chosen through the drawer menu; any other id is taken as a bottom bar view
     * and clicked.
     */
    private static void select(MainActivity activity, int id) throws InterruptedException {
        NavigationView nav = activity.findViewById(R.id.navigation_view);
        if (nav.getMenu().findItem(id) != null) {
            nav.getMenu().performIdentifierAction(id, 0);
        } else {
            activity.findViewById(R.id.bottom_nav_view).findViewById(id).performClick();
        }
        idle(0);
    }

    /**
     * Fails with the tag as its message unless the fragment exists and its dialog is showing;
     * returns the dialog's decor view for lookups.
     */
    private static View dialog(MainActivity activity, String tag) {
        DialogFragment f = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
        assertNotNull(tag, f);
        assertTrue(f.getDialog().isShowing());
        return f.getDialog().getWindow().getDecorView();
    }

    private static List<String> recordErrors(MainActivity activity) {
        List<String> errors = new ArrayList<>();
        // Errors are recorded as "code: message"; the other callbacks go on to the activity, so
        // its behavior stays the same.
        MainActivity.getBillingHelper(activity).setListener(new BillingListener() {
            @Override public void onMessage(String message) { activity.onMessage(message); }
            @Override public void onError(String code, String message) { errors.add(code + ": " + message); }
            @Override public void onSuccess() { activity.onSuccess(); }
            @Override public void onFailure() { activity.onFailure(); }
        });
        return errors;
    }

    /**
     * Counts within the test, e.g. 2 after two starts that each set up ads.
     */
    private static int adsInitialized() {
        int n = 0;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Ads")) {
            n += item.msg.startsWith("MobileAds initialize") ? 1 : 0;
        }
        return n;
    }

    /** Runs the main looper, giving the billing worker thread real time. */
    private static void idle(long ms) throws InterruptedException {
        // Runs ms/50 + 1 rounds because of the <=, each moving the looper clock 50 ms and sleeping
        // 50 ms of real time: idle(500) runs 11 rounds and idle(0) runs one. The final idle runs
        // whatever is due at that point.
        for (long t = 0; t <= ms; t += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

}
