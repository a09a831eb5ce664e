package com.mellaren.wificls.discovery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import com.mellaren.wificls.Device;
import com.mellaren.wificls.R;
import com.mellaren.wificls.WifiUtils2;
import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules a discovery run rests on: its address range, the device order, the stored hosts, vendors, ARP. */
@RunWith(RobolectricTestRunner.class)
public class DiscoveryRulesTest {
    /**
     * Gives each test its own ARP file, removed after the test.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final Context app = RuntimeEnvironment.getApplication();
    private SharedPreferences prefs;

    @Before
    public void setUp() throws Exception {
        File arp = tmp.newFile("arp");
        // Rows cover each ARP case: .2 has flags 0x0, .3 is complete but on eth0, and .4 appears
        // twice, first on wlan0 and then on wlan1.
        Files.write(arp.toPath(), ("IP address       HW type     Flags       HW address            Mask     Device\n"
                + "127.0.0.2        0x1         0x0         00:00:00:00:00:00     *        wlan0\n"
                + "127.0.0.3        0x1         0x2         aa:bb:cc:00:00:03     *        eth0\n"
                + "127.0.0.4        0x1         0x2         aa:bb:cc:00:00:04     *        wlan0\n"
                + "127.0.0.4        0x1         0x2         aa:bb:cc:00:00:99     *        wlan1\n").getBytes());
        Device.apply(Device.of("conn.ssid=LoopNet", "conn.bssid=00:00:0c:00:00:01", "conn.ip=127.0.0.5",
                "dhcp.gateway=127.0.0.1", "dhcp.netmask=255.255.255.0", "arp.file=" + arp));
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // The timeout is stored as a string; commit() writes both values synchronously, before any
        // run reads them.
        prefs.edit().putBoolean(app.getString(R.string.scan_netbiosmethod_key), false)
                .putString(app.getString(R.string.scan_timeout_key), "250").commit();
    }

    @Test
    public void automaticRangeIsTheGatewaysSubnetWithoutNetworkAndBroadcast() throws Exception {
        // A /24 holds 256 addresses; dropping .0 (network) and .255 (broadcast) leaves 254, from
        // .1 to .254.
        Run run = run();
        assertEquals(254, run.swept.size());
        assertEquals("127.0.0.1", run.swept.get(0));
        assertEquals("127.0.0.254", run.swept.get(253));
        assertTrue(run.messages.isEmpty());
    }

    @Test
    public void manualRangeMustBeSetAndEndAfterStart() throws Exception {
        // With automatic off and no start or end stored, the run reports invalid_ip and sweeps
        // nothing.
        prefs.edit().putBoolean(app.getString(R.string.scan_auto_key), false).commit();
        Run unset = run();
        assertEquals(List.of(app.getString(R.string.invalid_ip)), unset.messages);
        assertTrue(unset.swept.isEmpty());

        // A start of .9 after an end of .8 is refused with the same message.
        prefs.edit().putString(app.getString(R.string.scan_ip_start_key), "127.0.0.9")
                .putString(app.getString(R.string.scan_ip_end_key), "127.0.0.8").commit();
        Run reversed = run();
        assertEquals(List.of(app.getString(R.string.invalid_ip)), reversed.messages);
        assertTrue(reversed.swept.isEmpty());
    }

    @Test
    public void devicesAreOrderedByAddressWithinTheirGroup() {
        // Key 1 rows are group headers and key 0 rows are devices; rank and ssid set the group,
        // and ip the address.
        DiscoveryAdapter.Item header = item(1, 1, "LoopNet", "");
        DiscoveryAdapter.Item ten = item(0, 1, "LoopNet", "127.0.0.10");
        DiscoveryAdapter.Item nine = item(0, 1, "LoopNet", "127.0.0.9");
        DiscoveryAdapter.Item two = item(0, 1, "LoopNet", "127.0.0.2");
        DiscoveryAdapter.Item recentHeader = item(1, 0, "HomeNet", "");
        DiscoveryAdapter.Item recent = item(0, 0, "HomeNet", "127.0.0.1");
        List<DiscoveryAdapter.Item> list = new ArrayList<>(Arrays.asList(header, ten, nine, two, recentHeader, recent));
        list.sort(new DeviceComparator());
        // Numeric order puts .2, .9, .10 in that order, where text order would put .10 first;
        // headers stay at the head of their group and the two groups keep their order.
        assertEquals(Arrays.asList(header, two, nine, ten, recentHeader, recent), list);
    }

    @Test
    public void savedHostsAreKeptOnePerMacWithTheirNames() {
        // Saved with an empty MAC, so the first test below shows it being filled from the first
        // wlan0 line for .4.
        HostInfo host = host("127.0.0.4", "", "nas");
        DiscoveryProvider.saveHost(app, host); // the MAC comes from the ARP table
        assertEquals("aa:bb:cc:00:00:04", host.getMacAddress());
        // The name is set by MAC, so the next save of the same MAC at .14 updates that one row:
        // its address moves and it keeps "my nas" instead of "nas".
        WifiUtils2.INSTANCE.updateDeviceName(app, "aa:bb:cc:00:00:04", "my nas");
        DiscoveryProvider.saveHost(app, host("127.0.0.14", "aa:bb:cc:00:00:04", "nas"));
        // The only ARP line for .2 has flags 0x0, so no MAC is found and no row is stored.
        DiscoveryProvider.saveHost(app, host("127.0.0.2", "", "no mac")); // not complete in the ARP table
        assertEquals(List.of("127.0.0.14 aa:bb:cc:00:00:04 my nas 1"), rows());

        // clearCurrent first, so that the current flags seen below come from markHostCurrent
        // alone.
        DiscoveryProvider.clearCurrent(app);
        // A known MAC updates the address of its existing row to .15 and keeps its name; an
        // unknown MAC adds a row with the name it was given.
        DiscoveryProvider.Companion.markHostCurrent(app, host("127.0.0.15", "aa:bb:cc:00:00:04", ""));
        DiscoveryProvider.Companion.markHostCurrent(app, host("127.0.0.6", "aa:bb:cc:00:00:06", "new"));
        assertEquals(List.of("127.0.0.15 aa:bb:cc:00:00:04 my nas 1", "127.0.0.6 aa:bb:cc:00:00:06 new 1"), rows());

        // a row URI narrows the caller's selection to that row
        Uri first = ContentUris.withAppendedId(DiscoveryProvider.contentUri, 1);
        // Row 1 is the nas row; a selection for the other MAC matches nothing inside it, so the
        // query counts 0 and the delete removes 0, while its own MAC deletes exactly 1.
        String[] newMac = {"aa:bb:cc:00:00:06"};
        try (Cursor c = app.getContentResolver().query(first, null, "mac=?", newMac, null)) {
            assertEquals(0, c.getCount());
        }
        assertEquals(0, app.getContentResolver().delete(first, "mac=?", newMac));
        assertEquals(1, app.getContentResolver().delete(first, "mac=?", new String[] {"aa:bb:cc:00:00:04"}));
        assertEquals(List.of("127.0.0.6 aa:bb:cc:00:00:06 new 1"), rows());
    }

    @Test
    public void vendorIsLookedUpByTheMacPrefix() {
        // The prefix is stored as six upper-case hex digits without separators, and the lookup
        // takes a lower-case MAC with colons.
        ContentValues cv = new ContentValues();
        cv.put("prefix", "AABBCC");
        cv.put("vendor", "Alpha Beta Gamma");
        app.getContentResolver().insert(NicProvider.companion.getNicTableUri(), cv);
        // The stored vendor comes back cut to "Alpha Beta"; a MAC whose third byte differs finds
        // no row and gets "".
        assertEquals("Alpha Beta", WifiUtils2.INSTANCE.lookupVendor(app, "aa:bb:cc:01:02:03"));
        assertEquals("", WifiUtils2.INSTANCE.lookupVendor(app, "aa:bb:cd:01:02:03"));
    }

    @Test
    public void arpTableGivesCompleteWifiNeighboursOnly() {
        assertEquals("", WifiUtils2.INSTANCE.getMacForIp("127.0.0.2")); // incomplete
        assertEquals("", WifiUtils2.INSTANCE.getMacForIp("127.0.0.3")); // not on Wi-Fi
        assertEquals("aa:bb:cc:00:00:04", WifiUtils2.INSTANCE.getMacForIp("127.0.0.4")); // the first line wins
        // An address missing from the table gives "" as well.
        assertEquals("", WifiUtils2.INSTANCE.getMacForIp("127.0.0.40"));
    }

    private static DiscoveryAdapter.Item item(int key, int rank, String ssid, String ip) {
        // Device rows get 2 as the second argument and headers -1; every text that is not passed
        // in stays empty.
        return new DiscoveryAdapter.Item(key, key == 0 ? 2 : -1, rank, "", ssid, ip, "", "", "");
    }

    private static HostInfo host(String ip, String mac, String name) {
        // Fixed response time, device type, ssid and empty vendor, so only the address, MAC and
        // name differ between hosts.
        HostInfo host = new HostInfo();
        host.setResponseTime(1);
        host.setDeviceType(2);
        host.setSsid("LoopNet");
        host.setIpAddress(ip);
        host.setMacAddress(mac);
        host.setHostName(name);
        host.setVendor("");
        return host;
    }

    private List<String> rows() {
        List<String> rows = new ArrayList<>();
        // Ordered by _id, so rows come back in insertion order and an update keeps a row in its
        // place.
        try (Cursor c = app.getContentResolver().query(DiscoveryProvider.contentUri,
                new String[] {"ip", "mac", "name", "current"}, null, null, "_id")) {
            while (c.moveToNext()) {
                rows.add(c.getString(0) + " " + c.getString(1) + " " + c.getString(2) + " " + c.getInt(3));
            }
        }
        return rows;
    }

    /** What a run reports to its screen: the addresses swept and the messages shown. */
    private static final class Run implements ScanCallback {
        /**
         * Filled only from running progress messages that start with disc_scan_ip and a space; the
         * rest of such a message is the address.
         */
        final List<String> swept = new ArrayList<>();
        final List<String> messages = new ArrayList<>();
        boolean started;
        boolean finished;

        @Override
        public void onHostsLoaded(ArrayList<DiscoveryAdapter.Item> items) {
        }

        /**
         * The int argument is ignored; only the text is kept.
         */
        @Override
        public void onMessage(String message, int unused) {
            messages.add(message);
        }

        @Override
        public void onScanProgress(boolean running, int percent, String message) {
            String scanning = RuntimeEnvironment.getApplication().getString(R.string.disc_scan_ip) + " ";
            if (running && message.startsWith(scanning)) {
                swept.add(message.substring(scanning.length()));
            }
            // Computed before started is updated, so a first call with running false leaves
            // finished false; finished turns true only on a stop after a start, and a later
            // running call clears it again.
            finished = started && !running;
            started |= running;
        }
    }

    /**
     * Uses a new manager for each run and waits at most 60 real seconds; each round sleeps 20 ms
     * so background work can go on, then advances the main looper by 200 ms.
     */
    private Run run() throws Exception {
        DiscoveryManager manager = new DiscoveryManager(app);
        Run run = new Run();
        manager.setScanCallback(run);
        manager.onStart();
        long end = System.currentTimeMillis() + 60000;
        while (!run.finished && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        }
        assertTrue(run.finished);
        // Sorted by numeric address, so that the checks do not depend on the order in which
        // progress arrives.
        run.swept.sort((a, b) -> Long.compare(WifiUtils2.INSTANCE.ipToLong(a), WifiUtils2.INSTANCE.ipToLong(b)));
        return run;
    }
}
