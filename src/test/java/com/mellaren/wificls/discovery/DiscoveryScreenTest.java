/*
 * Drives MainActivity's devices screen and its discovery options on a network simulated on
 * loopback, with the NsdDevice shadow standing in for service discovery. setUp writes an ARP
 * table, sets a /29 network with one DNS-SD service at .3, builds the activity and grants the
 * purchase. openDevices navigates to the devices fragment, and runDiscovery starts a run with the
 * FAB and waits for its alpha to come back to 1. rows() reads the shown list as text, while find
 * and click locate views by text or id name. idle alternates real sleeps with looper time because
 * the list loads on a worker thread.
 */
package com.mellaren.wificls.discovery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import com.mellaren.wificls.Device;
import com.mellaren.wificls.RunApp;
import com.mellaren.wificls.NsdDevice;
import com.mellaren.wificls.R;
import com.mellaren.wificls.activities.MainActivity;
import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The devices and discovery options screens through MainActivity, on a network on loopback. */
@RunWith(RobolectricTestRunner.class)
// a tall screen, so that every row of the list shows
@Config(shadows = NsdDevice.class, qualifiers = "w400dp-h1200dp")
public class DiscoveryScreenTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final Context app = RuntimeEnvironment.getApplication();
    private SharedPreferences prefs;
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        File arp = tmp.newFile("arp");
        // .2 and .3 are complete wlan0 entries, while .4 has flags 0x0, which is why no .4 row is
        // expected after a run.
        Files.write(arp.toPath(), ("IP address       HW type     Flags       HW address            Mask     Device\n"
                + "127.0.0.2        0x1         0x2         b8:27:eb:00:00:02     *        wlan0\n"
                + "127.0.0.3        0x1         0x2         3c:5a:b4:00:00:03     *        wlan0\n"
                + "127.0.0.4        0x1         0x0         00:00:00:00:00:00     *        wlan0\n").getBytes());
        // A /29 around the router: the automatic range is 127.0.0.1-127.0.0.7.
        Device.apply(Device.of("conn.ssid=LoopNet", "conn.bssid=00:00:0c:00:00:01", "conn.ip=127.0.0.5",
                "dhcp.gateway=127.0.0.1", "dhcp.netmask=255.255.255.248", "arp.file=" + arp,
                "nsd.0=Office printer,_ipp._tcp,127.0.0.3"));
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // setup() takes the activity through create, start and resume, and idle() lets its first
        // load finish.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        activity.onSuccess(); // the test's own grant of the purchase
    }

    @Test
    public void discoveryRunListsTheNetworkDevices() throws Exception {
        // DNS-SD on, so that the printer's service name shows beside its address.
        prefs.edit().putBoolean(app.getString(R.string.scan_dnssd_key), true).commit();
        // A row of another network, inserted before the screen opens so that the first load of the
        // list already holds it.
        ContentValues earlier = new ContentValues();
        earlier.put("item_type", 2);
        earlier.put("current", 1);
        earlier.put("ssid", "HomeNet");
        earlier.put("ip", "192.168.1.20");
        earlier.put("mac", "00:1b:63:00:00:20");
        earlier.put("vendor", "Apple, Inc.");
        earlier.put("name", "laptop");
        app.getContentResolver().insert(DiscoveryProvider.contentUri, earlier);
        openDevices();

        runDiscovery();

        // this device, the router and the hosts with a MAC in the ARP table, in address order; names from
        // the device, the router role and DNS-SD; vendors from the NIC table
        assertEquals(List.of("Current devices LoopNet",
                "Router 127.0.0.1 00:00:0c:00:00:01 Cisco Systems,",
                "127.0.0.2 b8:27:eb:00:00:02 Raspberry Pi",
                "Office printer 127.0.0.3 3c:5a:b4:00:00:03 Google, Inc.",
                "robolectric 127.0.0.5 <own MAC>",
                // the device from before shows under its network as recent, folded
                "Recent devices HomeNet"), rows().stream()
                .map(r -> r.replaceAll("^(robolectric 127.0.0.5) .*", "$1 <own MAC>")).collect(Collectors.toList()));
        // Checked again after rows() has idled further, to show that the list reload does not dim
        // the FAB again.
        assertEquals(1f, activity.findViewById(R.id.fab_action).getAlpha(), 0f);
    }

    @Test
    public void hostDialogRenamesAndDeletes() throws Exception {
        // Two recent rows on LoopNet: one with a MAC and a name, and one with neither.
        saveRecent("aa:bb:cc:00:00:07", "127.0.0.7", "old name");
        saveRecent("", "127.0.0.8", "");
        openDevices();
        click(find(list(), "LoopNet")); // unfold the recent devices

        // A device row opens a dialog with its current name in et_host_name.
        click(find(list(), "old name"));
        EditText name = (EditText) find(dialog(), "et_host_name");
        assertEquals("old name", name.getText().toString());
        name.setText("printer");
        // Rename stores the new name, and the reloaded list shows it before the address and MAC.
        click(find(dialog(), "Rename"));
        assertTrue(rows().toString(), rows().contains("printer 127.0.0.7 aa:bb:cc:00:00:07"));

        click(find(list(), "printer"));
        // Delete removes the row, so .7 appears nowhere in the list.
        click(find(dialog(), "Delete"));
        assertFalse(rows().toString(), rows().toString().contains("127.0.0.7"));

        // For the row without a MAC, Rename is refused with the disc_toast_massage toast.
        click(find(list(), "127.0.0.8"));
        click(find(dialog(), "Rename"));
        assertEquals(app.getString(R.string.disc_toast_massage), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void optionsScreenStoresTheOptionsOfTheNextRun() throws Exception {
        // DNS-SD is turned on first so that turning it off in the options has a visible effect on
        // the next run.
        prefs.edit().putBoolean(app.getString(R.string.scan_dnssd_key), true).commit();
        // One stored device, so the purge row reports "1 devices deleted".
        saveRecent("aa:bb:cc:00:00:07", "127.0.0.7", "old name");
        openDevices();
        shadowOf(activity).clickMenuItem(R.id.discovery_options);
        idle();
        assertEquals("Discovery options", activity.getSupportActionBar().getTitle().toString());
        // The root view of the whole window, so find() searches every row of the options screen.
        View screen = activity.findViewById(R.id.pref_discovery_auto_view).getRootView();
        // While automatic scan is on, the manual start row shows as disabled.
        assertFalse(find(screen, "pref_ip_start_view").findViewById(R.id.ml_pref_title).isEnabled());

        // The click stores scan_auto false and enables the manual rows.
        click(find(screen, "Automatic scan"));
        assertFalse(prefs.getBoolean(app.getString(R.string.scan_auto_key), true));
        assertTrue(find(screen, "pref_ip_start_view").findViewById(R.id.ml_pref_title).isEnabled());
        // Start .3 and then end .2: the end row's summary gets the address plus the invalid notice
        // on a second line.
        enterAddress(screen, "First IP address", "127.0.0.3");
        enterAddress(screen, "Last IP address", "127.0.0.2");
        assertEquals("127.0.0.2\n" + app.getString(R.string.disc_options_invalid_address), summary(screen, "pref_ip_end_view"));
        // The end is set to .3 before the start is moved to .2, so start never exceeds end and
        // both summaries show plain addresses.
        enterAddress(screen, "Last IP address", "127.0.0.3");
        enterAddress(screen, "First IP address", "127.0.0.2");
        assertEquals("127.0.0.2", summary(screen, "pref_ip_start_view"));
        assertEquals("127.0.0.3", summary(screen, "pref_ip_end_view"));
        // The click stores DNS-SD off.
        click(find(screen, "DNS-SD"));
        assertFalse(prefs.getBoolean(app.getString(R.string.scan_dnssd_key), true));
        click(find(screen, "Delete stored devices"));
        assertEquals("1 devices deleted", summary(screen, "pref_discovery_purge_view"));

        // Back returns to the devices fragment, found again under the tag "discovery".
        activity.onBackPressed();
        idle();
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("discovery"));
        runDiscovery();

        // only the range 127.0.0.2-127.0.0.3, and with DNS-SD off no service name
        assertEquals(List.of("Current devices LoopNet", "127.0.0.2 b8:27:eb:00:00:02 Raspberry Pi",
                "127.0.0.3 3c:5a:b4:00:00:03 Google, Inc.", "Recent devices", "No devices"), rows());
    }

    /**
     * Clicks the devices entry and checks both the fragment under the "discovery" tag and the
     * action bar title.
     */
    private void openDevices() throws Exception {
        View item = activity.findViewById(R.id.devices);
        item.performClick();
        idle();
        Fragment f = activity.getSupportFragmentManager().findFragmentByTag("discovery");
        assertTrue(f instanceof DiscoveryFragment);
        assertEquals("Devices", activity.getSupportActionBar().getTitle().toString());
    }

    /** Starts a run with the FAB and waits until the FAB is back to start. */
    private void runDiscovery() throws Exception {
        View fab = activity.findViewById(R.id.fab_action);
        fab.performClick();
        // The FAB drops to half alpha while a run is going.
        assertEquals(0.5f, fab.getAlpha(), 0f);
        // At most 60 real seconds; each round sleeps 20 ms and then advances the main looper by
        // 200 ms.
        long end = System.currentTimeMillis() + 60000;
        while (fab.getAlpha() != 1f && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        }
        assertEquals(1f, fab.getAlpha(), 0f);
        idle();
    }

    /**
     * Opens the row's address dialog, types into ml_et_ipaddr and confirms with OK.
     */
    private void enterAddress(View screen, String row, String address) throws Exception {
        click(find(screen, row));
        EditText edit = (EditText) find(dialog(), "ml_et_ipaddr");
        edit.setText(address);
        click(find(dialog(), "OK"));
    }

    private String summary(View screen, String row) {
        return ((TextView) find(screen, row).findViewById(R.id.ml_pref_summary)).getText().toString();
    }

    /**
     * Stored as not current on LoopNet, so the row shows among the recent devices of the current
     * network.
     */
    private void saveRecent(String mac, String ip, String name) {
        ContentValues cv = new ContentValues();
        cv.put("item_type", 2);
        cv.put("current", 0);
        cv.put("ssid", "LoopNet");
        cv.put("ip", ip);
        cv.put("mac", mac);
        cv.put("vendor", "");
        cv.put("name", name);
        app.getContentResolver().insert(DiscoveryProvider.contentUri, cv);
    }

    private RecyclerView list() {
        return activity.findViewById(R.id.rvlist);
    }

    /** The texts of each shown row of the devices list, joined by spaces. */
    private List<String> rows() throws Exception {
        // Lets a pending reload finish before the list is read.
        idle();
        RecyclerView list = list();
        List<String> rows = new ArrayList<>();
        // Only rows that are laid out are children, which is why the class asks for a tall screen.
        for (int i = 0; i < list.getChildCount(); i++) {
            StringBuilder sb = new StringBuilder();
            texts(list.getChildAt(i), sb);
            // Rows with no text are skipped; trim() removes the space put before the first text.
            if (sb.length() > 0) {
                rows.add(sb.toString().trim());
            }
        }
        return rows;
    }

    /**
     * Walks the view tree depth first; each TextView with text adds a space and its text, and
     * empty TextViews and other leaf views add nothing.
     */
    private static void texts(View v, StringBuilder sb) {
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            sb.append(' ').append(((TextView) v).getText());
        } else if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                texts(((ViewGroup) v).getChildAt(i), sb);
            }
        }
    }

    /**
     * Fails unless the latest dialog is still showing, and returns its decor view so that find()
     * searches the dialog's whole window.
     */
    private View dialog() {
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(d.isShowing());
        return d.getWindow().getDecorView();
    }

    private View find(View root, String textOrId) {
        // Callers pass either a shown text or an id name; getIdentifier gives 0 when no id has
        // that name, and both values are passed to RunApp.find.
        int id = app.getResources().getIdentifier(textOrId, "id", app.getPackageName());
        View v = RunApp.find(root, textOrId, id);
        assertNotNull("nothing showing with " + textOrId, v);
        return v;
    }

    private void click(View v) throws Exception {
        View c = v;
        // Texts inside a row are often not clickable themselves, so the click goes to the nearest
        // clickable ancestor; the assert fails if none handles it.
        while (!c.isClickable() && c.getParent() instanceof View) {
            c = (View) c.getParent();
        }
        assertTrue(c.performClick());
        idle();
    }

    private static void idle() throws InterruptedException {
        // the device list loads on a worker thread
        for (int i = 0; i < 10; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }
}
