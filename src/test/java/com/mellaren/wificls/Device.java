/*
 * Turns a device description, given as Java properties, into the state of Robolectric's Wi-Fi,
 * DHCP, connectivity, permission and location shadows. load() reads the description from a file
 * and of() builds it inline; apply() pushes it into the shadows and sends the broadcasts the
 * system would. apply() can run again on a new description: it replaces the saved networks, closes
 * the vendor server kept in the static field before it may start another, and sends the Wi-Fi
 * state broadcast only when the enabled flag actually changes.
 */
package com.mellaren.wificls;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import example.vendordb.VendorDbServer;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowWifiInfo;

/**
 * The device's part for the start (RunApp) and the tests: reads a device description (Java properties) into
 * Robolectric's Wi-Fi, connectivity, permission and location shadows. Keys (all optional):
 * wifi.enabled; conn.ssid, conn.bssid, conn.rssi, conn.linkspeed, conn.frequency, conn.ip, conn.mac;
 * conn.state (a NetworkInfo.DetailedState name; default CONNECTED with conn.ssid and Wi-Fi on, else DISCONNECTED);
 * dhcp.gateway, dhcp.netmask, dhcp.dns1, dhcp.dns2, dhcp.server; scan.N=ssid,bssid,level,frequency,capabilities;
 * saved.N=ssid; network.active (wifi or none); location.permission; location.enabled; arp.file;
 * nsd.N=name,type,ip (services NsdDevice announces; use it as a shadow);
 * vendor.records=FILE (the vendor-database server stand-in starts on loopback and serves FILE, "id,prefix,vendor" lines).
 */
public final class Device {
    /** The system property that names the ARP table file read by the app (default /proc/net/arp). */
    public static final String ARP_PROPERTY = "wificls.arp.file";
    /**
     * Shared across apply() calls so that the next call can close the server this one started.
     */
    private static VendorDbServer vendorServer;

    private Device() {
    }

    /**
     * Read and parse errors reach the caller as IOException; keys that are missing are left to the
     * defaults in apply().
     */
    public static Properties load(String path) throws IOException {
        Properties p = new Properties();
        try (Reader r = new FileReader(path)) {
            p.load(r);
        }
        return p;
    }

    /** Properties from "key=value" pairs, for tests. */
    public static Properties of(String... pairs) {
        Properties p = new Properties();
        for (String pair : pairs) {
            // The split is at the first '=', so a value may itself contain '='. A pair with no '='
            // gives -1, and substring then throws.
            int eq = pair.indexOf('=');
            p.setProperty(pair.substring(0, eq), pair.substring(eq + 1));
        }
        return p;
    }

    public static void apply(Properties p) throws IOException {
        Application app = RuntimeEnvironment.getApplication();
        // The system's part: the package manager reports the app's launcher icon (the purchase dialog shows it).
        shadowOf(app.getPackageManager()).setApplicationIcon(app.getPackageName(), app.getDrawable(app.getApplicationInfo().icon));
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        // With no wifi.enabled key, Wi-Fi is on.
        boolean enabled = bool(p, "wifi.enabled", true);
        // Read before the change, so the state broadcast below is sent only when the state really
        // changes.
        boolean wasEnabled = wifi.isWifiEnabled();
        wifi.setWifiEnabled(enabled);

        WifiInfo info = ShadowWifiInfo.newInstance();
        if (p.containsKey("conn.ssid")) {
            // The SSID is quoted, as WifiInfo reports it; the settings below fall back to fixed
            // values when only conn.ssid is given.
            shadowOf(info).setSSID("\"" + p.getProperty("conn.ssid") + "\"");
            shadowOf(info).setBSSID(p.getProperty("conn.bssid", "02:00:00:00:00:01"));
            shadowOf(info).setRssi(Integer.parseInt(p.getProperty("conn.rssi", "-60")));
            shadowOf(info).setLinkSpeed(Integer.parseInt(p.getProperty("conn.linkspeed", "54")));
            shadowOf(info).setFrequency(Integer.parseInt(p.getProperty("conn.frequency", "2437")));
            shadowOf(info).setMacAddress(p.getProperty("conn.mac", "02:00:00:00:00:00"));
            shadowOf(info).setSupplicantState(SupplicantState.COMPLETED);
            shadowOf(info).setNetworkId(0);
            // Without conn.ip, the WifiInfo has no address, and dhcp.ipAddress below becomes 0.
            if (p.containsKey("conn.ip")) {
                shadowOf(info).setInetAddress(InetAddress.getByName(p.getProperty("conn.ip")));
            }
        }
        // Set even when conn.ssid is absent, so an empty WifiInfo replaces the connection from an
        // earlier apply().
        shadowOf(wifi).setConnectionInfo(info);

        DhcpInfo dhcp = new DhcpInfo();
        dhcp.ipAddress = ip(p.getProperty("conn.ip"));
        dhcp.gateway = ip(p.getProperty("dhcp.gateway"));
        dhcp.netmask = ip(p.getProperty("dhcp.netmask"));
        dhcp.dns1 = ip(p.getProperty("dhcp.dns1"));
        dhcp.dns2 = ip(p.getProperty("dhcp.dns2"));
        dhcp.serverAddress = ip(p.getProperty("dhcp.server"));
        shadowOf(wifi).setDhcpInfo(dhcp);

        List<ScanResult> scans = new ArrayList<>();
        // Indexes are read from 0 upward and stop at the first gap, so scan.0, scan.1 and scan.3
        // give only two results.
        for (int i = 0; p.containsKey("scan." + i); i++) {
            // A limit of 5 keeps any commas inside the capabilities field. Field 2 is the level
            // and field 3 the frequency; with only four fields, capabilities are "[ESS]", and with
            // fewer than four the parse throws.
            String[] f = p.getProperty("scan." + i).split(",", 5);
            scans.add(ShadowScanResult.newInstance(f[0], f[1], f.length > 4 ? f[4] : "[ESS]",
                    Integer.parseInt(f[2].trim()), Integer.parseInt(f[3].trim())));
        }
        shadowOf(wifi).setScanResults(scans);

        // A null list, as when nothing was ever added, just skips the removal.
        List<WifiConfiguration> old = wifi.getConfiguredNetworks();
        for (int i = 0; old != null && i < old.size(); i++) {
            wifi.removeNetwork(old.get(i).networkId); // a device applied again replaces its saved networks
        }
        for (int i = 0; p.containsKey("saved." + i); i++) {
            WifiConfiguration config = new WifiConfiguration();
            config.SSID = "\"" + p.getProperty("saved." + i) + "\"";
            // As the platform reports it: CURRENT for the connected network, ENABLED for the others.
            config.status = p.getProperty("saved." + i).equals(p.getProperty("conn.ssid"))
                    ? WifiConfiguration.Status.CURRENT : WifiConfiguration.Status.ENABLED;
            wifi.addNetwork(config);
        }

        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Disabled Wi-Fi is never the active network. Otherwise network.active defaults to "wifi"
        // when conn.ssid is set, and to "none" when it is not.
        boolean active = enabled && "wifi".equals(p.getProperty("network.active", p.containsKey("conn.ssid") ? "wifi" : "none"));
        // valueOf throws for a conn.state that is not a DetailedState name.
        NetworkInfo.DetailedState state = NetworkInfo.DetailedState.valueOf(
                p.getProperty("conn.state", enabled && p.containsKey("conn.ssid") ? "CONNECTED" : "DISCONNECTED"));
        // The detailed state is mapped to the coarse one: CONNECTED stays CONNECTED, the three
        // set-up states count as CONNECTING, and every other state counts as DISCONNECTED.
        NetworkInfo.State coarse = state == NetworkInfo.DetailedState.CONNECTED ? NetworkInfo.State.CONNECTED
                : List.of(NetworkInfo.DetailedState.CONNECTING, NetworkInfo.DetailedState.AUTHENTICATING,
                        NetworkInfo.DetailedState.OBTAINING_IPADDR).contains(state) ? NetworkInfo.State.CONNECTING : NetworkInfo.State.DISCONNECTED;
        NetworkInfo network = ShadowNetworkInfo.newInstance(state, ConnectivityManager.TYPE_WIFI, 0, true, coarse);
        // An inactive device reports no active network, but the NetworkInfo is still sent in the
        // network-state broadcast below.
        shadowOf(cm).setActiveNetworkInfo(active ? network : null);
        // The system keeps the last connectivity change sticky: a receiver gets it when it registers.
        app.sendStickyBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // As the system does: the Wi-Fi state when it changes, and the Wi-Fi network's state.
        if (enabled != wasEnabled) {
            app.sendBroadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION)
                    .putExtra(WifiManager.EXTRA_WIFI_STATE, enabled ? WifiManager.WIFI_STATE_ENABLED : WifiManager.WIFI_STATE_DISABLED)
                    .putExtra(WifiManager.EXTRA_PREVIOUS_WIFI_STATE, enabled ? WifiManager.WIFI_STATE_DISABLED : WifiManager.WIFI_STATE_ENABLED));
        }
        app.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NETWORK_INFO, network));

        if (bool(p, "location.permission", true)) {
            // Permission and location both default to granted and on when their keys are absent.
            shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        } else {
            shadowOf(app).denyPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        }
        Settings.Secure.putInt(app.getContentResolver(), Settings.Secure.LOCATION_MODE,
                bool(p, "location.enabled", true) ? Settings.Secure.LOCATION_MODE_HIGH_ACCURACY : Settings.Secure.LOCATION_MODE_OFF);

        // When arp.file is absent, the property keeps any value set by an earlier apply().
        if (p.containsKey("arp.file")) {
            System.setProperty(ARP_PROPERTY, p.getProperty("arp.file"));
        }
        NsdDevice.announce(p);

        // Any server from an earlier apply() is closed first, so a description without
        // vendor.records leaves no server running.
        if (vendorServer != null) {
            vendorServer.close();
            vendorServer = null;
        }
        if (p.containsKey("vendor.records")) {
            vendorServer = VendorDbServer.start(new File(p.getProperty("vendor.records")));
        }
    }

    private static boolean bool(Properties p, String key, boolean def) {
        // A missing key gives def; any value other than "true" (in any case) counts as false.
        return Boolean.parseBoolean(p.getProperty(key, String.valueOf(def)));
    }

    /** Dotted address to the int form WifiInfo and DhcpInfo use (first octet in the low byte). */
    private static int ip(String dotted) {
        // A missing address is stored as 0.
        if (dotted == null) {
            return 0;
        }
        String[] b = dotted.trim().split("\\.");
        return Integer.parseInt(b[0]) | Integer.parseInt(b[1]) << 8 | Integer.parseInt(b[2]) << 16 | Integer.parseInt(b[3]) << 24;
    }
}
