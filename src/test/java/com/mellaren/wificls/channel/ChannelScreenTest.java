/*
 * Opens the channels screen through MainActivity's bottom bar on a fake device that has a
 * connection, three scan results and three saved networks. It checks how networks are grouped into
 * sections, the repeated scan, the band details and the row dialog's effect on WifiManager. Each
 * test calls openChannels, which applies the device, turns off the tips, grants the purchase and
 * taps the channels item. Later changes to the device are made with Device.apply followed by idle,
 * so that broadcasts and posted scans are delivered before the asserts run.
 */
package com.mellaren.wificls.channel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import com.mellaren.wificls.Device;
import com.mellaren.wificls.R;
import com.mellaren.wificls.activities.MainActivity;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/** The channels screen and its network dialog, reached as the program reaches them: bottom bar item "channels". */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1400dp") // all rows show
public class ChannelScreenTest {
    /**
     * Scan lines hold SSID, BSSID, RSSI, frequency and capabilities. 2437 MHz is channel 6, 2442
     * MHz is channel 7 and 2412 MHz is channel 1, which places HomeNet on the connected channel,
     * Neighbour on an overlapping channel and Cafe elsewhere. Holiday is saved but not scanned.
     * The tests use saved index N as network id N, so Cafe is 1 and Holiday is 2.
     */
    static final Properties HOME = Device.of("conn.ssid=HomeNet", "conn.bssid=00:11:22:33:44:55", "conn.rssi=-58",
            "conn.frequency=2437",
            "scan.0=HomeNet,00:11:22:33:44:55,-58,2437,[WPA2-PSK-CCMP][ESS]",
            "scan.1=Neighbour,00:1a:2b:00:00:01,-71,2442,[WPA2-PSK-CCMP][ESS]",
            "scan.2=Cafe,00:1b:2c:00:00:02,-83,2412,[ESS]",
            "saved.0=HomeNet", "saved.1=Cafe", "saved.2=Holiday");

    /**
     * Shared context, and the WifiManager whose shadow records enabled networks, saved
     * configurations and update permissions.
     */
    private final Context app = RuntimeEnvironment.getApplication();
    private final WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);

    /**
     * The steps run in a fixed order: the device state is applied and the tips preference is set
     * before the activity is built, and the purchase is granted before the channels item is
     * tapped, because without the purchase the tap leaves the meter in place. The 500 ms idle lets
     * the screen and its first scan results arrive.
     */
    private MainActivity openChannels(Properties device) throws Exception {
        Device.apply(device);
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean(app.getString(R.string.ml_startup_info_key), false).commit();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.onSuccess(); // the test grants the purchase
        activity.findViewById(R.id.bottom_nav_view).findViewById(R.id.channels).performClick();
        idle(500);
        return activity;
    }

    /**
     * Moves the looper's clock forward, which makes delayed posts such as the rescan timer run.
     */
    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /**
     * Collects non-empty texts depth first in child order, so the list matches the on-screen
     * top-to-bottom order. Hidden or GONE subtrees are skipped entirely, which is what keeps
     * hidden band details out of the result.
     */
    private static List<String> texts(View v, List<String> out) {
        if (v.getVisibility() != View.VISIBLE) {
            return out;
        }
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            out.add(((TextView) v).getText().toString());
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                texts(((ViewGroup) v).getChildAt(i), out);
            }
        }
        return out;
    }

    /**
     * Only rows the RecyclerView has laid out are searched. A row that is not attached gives null,
     * and tapRow would then fail on it.
     */
    private static View row(MainActivity activity, String ssid) {
        RecyclerView list = activity.findViewById(R.id.rvlist);
        for (int i = 0; i < list.getChildCount(); i++) {
            View child = list.getChildAt(i);
            if (texts(child, new ArrayList<>()).contains(ssid)) {
                return child;
            }
        }
        return null;
    }

    /**
     * Taps the row and returns the dialog shown under the channel dialog tag. The 100 ms idle lets
     * the fragment transaction commit first.
     */
    private static AlertDialog tapRow(MainActivity activity, String ssid) {
        row(activity, ssid).performClick();
        idle(100);
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("channeldlgfragment");
        return (AlertDialog) dialog.getDialog();
    }

    @Test
    public void listsNetworksInTheirSectionsAndScansAgain() throws Exception {
        MainActivity activity = openChannels(HOME);
        RecyclerView list = activity.findViewById(R.id.rvlist);
        assertEquals(List.of("On my channel", "6", "HomeNet", "CIMSYS Inc", "Interfering channels", "7", "Neighbour",
                        "Ayecom Technology", "Other channels", "1", "Cafe", "ATRON electronic", "Saved, not in range", "Holiday"),
                texts(list, new ArrayList<>()));
        // The signal bar's progress is derived from HomeNet's -58 dBm reading.
        assertEquals(61, ((android.widget.ProgressBar) row(activity, "HomeNet").findViewById(R.id.signal_bar)).getProgress());
        assertEquals("Wi-Fi networks", activity.getSupportActionBar().getTitle().toString());

        // each result is followed by a new scan 3 s later, which brings the changed results in
        Device.apply(Device.of("conn.ssid=HomeNet", "conn.frequency=2437",
                "scan.0=HomeNet,00:11:22:33:44:55,-58,2437,[ESS]"));
        // 3100 ms is just past the 3 s rescan, so one new scan runs and the new scan list applies.
        // Only HomeNet remains, and each empty section shows its placeholder row.
        idle(3100);
        assertEquals(List.of("On my channel", "6", "HomeNet", "CIMSYS Inc", "Interfering channels", "No networks",
                "Other channels", "No networks", "Saved, not in range", "No networks"), texts(list, new ArrayList<>()));
    }

    @Test
    public void wifiOffGivesItsToast() throws Exception {
        // Wi-Fi is already off when the screen opens, which gives the toast at once.
        openChannels(Device.of("wifi.enabled=false"));
        assertEquals("Wi-Fi is disabled", ShadowToast.getTextOfLatestToast());

        // Wi-Fi going off while the screen shows: the system's state broadcast brings the toast
        Device.apply(HOME);
        idle(100);
        // The toast record is cleared so that the assert below can only see a toast raised by the
        // state change.
        ShadowToast.reset();
        Device.apply(Device.of("wifi.enabled=false"));
        idle(100);
        assertEquals("Wi-Fi is disabled", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void bandItemShowsAndHidesDbmAndBand() throws Exception {
        MainActivity activity = openChannels(HOME);
        // The menu item toggles the band details. With them shown, the frequency row gives the
        // span 11 MHz either side of 2437, from 2426 to 2448.
        shadowOf(activity).clickMenuItem(R.id.channel_expand);
        idle(100);
        View home = row(activity, "HomeNet");
        assertEquals(View.VISIBLE, home.findViewById(R.id.bandview).getVisibility());
        assertEquals("-58 dBm", ((TextView) home.findViewById(R.id.signal_data)).getText().toString());
        assertEquals("2426 << 2437 >> 2448 MHz", ((TextView) home.findViewById(R.id.frequency_data)).getText().toString());
        shadowOf(activity).clickMenuItem(R.id.channel_expand);
        idle(100);
        assertEquals(View.GONE, row(activity, "HomeNet").findViewById(R.id.bandview).getVisibility());
    }

    @Test
    public void rowDialogReachesWifiManagerAndReportsOutcome() throws Exception {
        MainActivity activity = openChannels(HOME);

        // a saved network in range: Connect enables it and the user is told it is connecting
        AlertDialog dialog = tapRow(activity, "Cafe");
        assertEquals("Connect", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(100);
        // The shadow records the id passed to enableNetwork, and 1 is Cafe's id.
        assertEquals(1, shadowOf(wifi).getLastEnabledNetwork().first.intValue());
        assertEquals("Connecting...", ShadowToast.getTextOfLatestToast());
        // the system's network state follows the connection on Cafe until it is connected
        Properties cafe = (Properties) HOME.clone();
        cafe.setProperty("conn.ssid", "Cafe");
        cafe.setProperty("conn.state", "AUTHENTICATING");
        // The state is sent in two steps, AUTHENTICATING and then CONNECTED, so the screen sees a
        // connection in progress before the toast changes to Connected.
        Device.apply(cafe);
        idle(100);
        cafe.setProperty("conn.state", "CONNECTED");
        Device.apply(cafe);
        idle(100);
        assertEquals("Connected", ShadowToast.getTextOfLatestToast());
        // HOME is reapplied so that HomeNet is the connected network again before its row is
        // tapped.
        Device.apply(HOME);
        idle(100);

        // the connected network: Disconnect; this host's WifiManager refuses disconnect(), so the failure shows
        dialog = tapRow(activity, "HomeNet");
        assertEquals("Disconnect", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(100);
        assertEquals("Something went wrong", ShadowToast.getTextOfLatestToast());

        // Forget removes it; the toast says so
        dialog = tapRow(activity, "Cafe");
        // Neutral is the Forget button. Afterwards no saved configuration may still name Cafe.
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        idle(100);
        for (WifiConfiguration c : wifi.getConfiguredNetworks()) {
            assertFalse(c.SSID.contains("Cafe"));
        }
        assertEquals("Cafe - saved network removed", ShadowToast.getTextOfLatestToast());

        // a network this app may not change stays saved: the snackbar's action opens the Wi-Fi settings
        shadowOf(wifi).setUpdateNetworkPermission(2, false);
        dialog = tapRow(activity, "Holiday");
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        idle(100);
        TextView action = activity.findViewById(android.support.design.R.id.snackbar_action);
        assertEquals("Holiday - this network was not saved by this app; forget it in the Wi-Fi settings",
                ((TextView) activity.findViewById(android.support.design.R.id.snackbar_text)).getText().toString());
        // The snackbar's action must open the system Wi-Fi settings.
        action.performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals("android.settings.WIFI_SETTINGS", started.getAction());
    }
}
