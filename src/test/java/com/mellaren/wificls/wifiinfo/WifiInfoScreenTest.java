/*
 * Opens the Wi-Fi info screen of MainActivity over a simulated connection and reads its
 * RecyclerView back as "title=value" strings. openWifiInfo applies the HOME connection, turns off
 * the startup info, grants the purchase, taps the bottom bar item and then advances the main
 * looper 6 s so the timed refresh and scan have run. The tests then change the connection with
 * Device.apply and advance the clock again to check the periodic refresh, the scan loop restart
 * and the reset to defaults when Wi-Fi is turned off. The tall screen qualifier lets all 17 rows
 * be laid out as children, since only laid-out rows can be read.
 */
package com.mellaren.wificls.wifiinfo;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.preference.PreferenceManager;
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
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/** The Wi-Fi info screen, reached through the bottom bar item "wifi_info" (tall screen: all 17 rows show). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1400dp")
public class WifiInfoScreenTest {
    /**
     * The last entry shares the connection's BSSID, so the Capabilities row is expected to show
     * its flags and not those of the other network. A frequency of 5180 MHz gives channel (5180 -
     * 5000) / 5 = 36.
     */
    private static final String[] HOME = {"conn.ssid=HomeNet", "conn.bssid=00:11:22:33:44:55", "conn.rssi=-58",
            "conn.linkspeed=72", "conn.frequency=5180", "conn.ip=192.168.1.200", "dhcp.gateway=192.168.1.1",
            "dhcp.dns1=10.0.0.254", "dhcp.dns2=8.8.4.4", "dhcp.server=192.168.1.1",
            "scan.0=Other,00:00:00:00:00:09,-70,2412,[ESS]",
            "scan.1=HomeNet,00:11:22:33:44:55,-58,5180,[WPA2-PSK-CCMP][ESS]"};

    private final Context app = RuntimeEnvironment.getApplication();
    private final WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);

    private MainActivity openWifiInfo() throws Exception {
        Device.apply(Device.of(HOME));
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean(app.getString(R.string.ml_startup_info_key), false).commit();
        // The startup info preference is committed before the activity is built, so it is already
        // stored when the activity reads it.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.onSuccess(); // the test grants the purchase
        activity.findViewById(R.id.bottom_nav_view).findViewById(R.id.wifi_info).performClick();
        idle(6000); // the first refresh after 2 s, the first scan after 5 s
        return activity;
    }

    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** "title=value" for each row showing, "title" for a header. */
    private static List<String> rows(MainActivity activity) {
        RecyclerView list = activity.findViewById(R.id.rv_list);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            TextView summary = row.findViewById(R.id.summary);
            // A header row is itself a TextView with no summary child, so it gives just its title.
            TextView title = row instanceof TextView ? (TextView) row : row.findViewById(R.id.details_title);
            rows.add(title.getText() + (summary == null ? "" : "=" + summary.getText()));
        }
        return rows;
    }

    @Test
    public void showsTheConnectionAndFollowsItsChanges() throws Exception {
        MainActivity activity = openWifiInfo();
        assertEquals("Wi-Fi info", activity.getSupportActionBar().getTitle().toString());
        List<String> rows = rows(activity);
        assertEquals(17, rows.size());
        assertEquals(List.of("Connection", "Signal=-58 dBm", "Frequency=5180 MHz", "Channel=36", "SSID=HomeNet",
                "Link speed=72 Mbps"), rows.subList(0, 6));
        // The 5 GHz row reads from the WifiManager shadow, not from the HOME entries; it is
        // switched on later in this test.
        assertEquals(List.of("Vendor=CIMSYS Inc", "5 GHz band=Not supported"), rows.subList(6, 8));
        assertEquals(List.of("Network", "IP address=192.168.1.200"), rows.subList(8, 10));
        // Row 10 is left out of the checks.
        assertEquals(List.of("Gateway=192.168.1.1", "BSSID=00:11:22:33:44:55", "DNS 1=10.0.0.254", "DNS 2=8.8.4.4",
                "DHCP server=192.168.1.1", "Capabilities=[WPA2-PSK-CCMP][ESS]"), rows.subList(11, 17));

        List<Intent> scans = new ArrayList<>();
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                scans.add(intent);
            }
        }, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        // the next refresh (every 4 s) shows a changed signal and the band support
        Device.apply(Device.of(HOME[0], HOME[1], "conn.rssi=-77", HOME[3], HOME[4], HOME[5], HOME[10], HOME[11]));
        shadowOf(wifi).setIs5GHzBandSupported(true);
        idle(4000);
        rows = rows(activity);
        assertEquals("Signal=-77 dBm", rows.get(1));
        assertEquals("5 GHz band=Supported", rows.get(7));

        // that connectivity broadcast restarted the one scan loop: a scan 5 s later, the next a minute on
        idle(56000);
        assertEquals(1, scans.size());
    }

    @Test
    public void rowsReturnToTheirDefaultsWhenWifiDrops() throws Exception {
        MainActivity activity = openWifiInfo();
        Device.apply(Device.of("wifi.enabled=false"));
        idle(100);
        for (String row : rows(activity)) {
            // After Wi-Fi drops, each value row must read "-" and each header must be unchanged.
            assertEquals(row, row.contains("=") ? row.substring(0, row.indexOf('=')) + "=-" : row);
        }
        assertEquals("Wi-Fi is disabled", ShadowToast.getTextOfLatestToast());
    }
}
