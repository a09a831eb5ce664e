/*
 * Serves network-service-discovery answers to the app under Robolectric, taken from the nsd.N
 * entries of the device properties. announce parses those entries into a static list shared by
 * every shadow instance and posts the sticky NSD-enabled broadcast. discoverServices and
 * resolveService then answer from that list. A browse reports either each distinct service type,
 * for the DNS-SD meta-query, or every service of the browsed type; a resolve finds a service by
 * name and type and gives its address. Types are compared through plain, so a trailing dot or a
 * .local suffix makes no difference.
 */
package com.mellaren.wificls;

import android.app.Application;
import android.content.Intent;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowNsdManager;

/**
 * The device's network service discovery: the services on the network that the device file announces
 * (nsd.N=name,type,ip, e.g. nsd.0=Office printer,_ipp._tcp,127.0.0.3). Robolectric's NsdManager shadow
 * starts and stops a browse; this adds what the network answers: the services found for a browsed type
 * (the service types for the "_services._dns-sd._udp" meta-query) and the address a resolve gives.
 * Use it with @Config(shadows = NsdDevice.class).
 */
@Implements(NsdManager.class)
public class NsdDevice extends ShadowNsdManager {
    /**
     * Each entry holds name, type and ip as split from one nsd.N value. It stays until the next
     * announce clears it.
     */
    private static final List<String[]> services = new ArrayList<>();

    /** Reads the nsd.N keys and makes NSD enabled, as the system's sticky state broadcast tells. */
    public static void announce(Properties p) {
        // Clearing first makes a later announce, such as a device step, replace the services
        // rather than add to them.
        services.clear();
        // Keys are read from nsd.0 upward, and the loop stops at the first missing index, so with
        // nsd.0 and nsd.2 only nsd.0 is read.
        for (int i = 0; p.containsKey("nsd." + i); i++) {
            // The limit of 3 gives at most three fields, so any comma after the second one stays
            // in the ip field.
            services.add(p.getProperty("nsd." + i).split(",", 3));
        }
        Application app = RuntimeEnvironment.getApplication();
        // Sticky, so a receiver registered after this call still gets the enabled state when it
        // registers.
        app.sendStickyBroadcast(new Intent(NsdManager.ACTION_NSD_STATE_CHANGED)
                .putExtra(NsdManager.EXTRA_NSD_STATE, NsdManager.NSD_STATE_ENABLED));
    }

    @Implementation
    @Override
    protected void discoverServices(String serviceType, int protocolType, NsdManager.DiscoveryListener listener) {
        // The shadow's own handling of the browse runs first; the answers below then reach the
        // listener synchronously, inside this call.
        super.discoverServices(serviceType, protocolType, listener);
        String browsed = plain(serviceType);
        if (browsed.equals("_services._dns-sd._udp")) {
            // The LinkedHashSet drops repeated types and keeps announce order, so two _ipp._tcp
            // services report their type once.
            Set<String> types = new LinkedHashSet<>();
            for (String[] s : services) {
                types.add(plain(s[1]));
            }
            for (String type : types) {
                // A service type is reported as name "_ipp", type "_tcp.local."
                int dot = type.indexOf('.');
                // E.g. _ipp._tcp splits at its first dot into name _ipp and type _tcp.local.
                listener.onServiceFound(info(type.substring(0, dot), type.substring(dot + 1) + ".local."));
            }
        } else {
            for (String[] s : services) {
                if (plain(s[1]).equals(browsed)) {
                    // Each found service carries its announced name and the browsed type with
                    // .local. added; its host is set only on resolve.
                    listener.onServiceFound(info(s[0], browsed + ".local."));
                }
            }
        }
    }

    @Implementation
    @Override
    protected void resolveService(NsdServiceInfo serviceInfo, NsdManager.ResolveListener listener) {
        for (String[] s : services) {
            // Both the name and the plain type must match, so same-named services of different
            // types stay apart; the first match wins.
            if (s[0].equals(serviceInfo.getServiceName()) && plain(s[1]).equals(plain(serviceInfo.getServiceType()))) {
                NsdServiceInfo resolved = info(s[0], serviceInfo.getServiceType());
                try {
                    // The trimmed ip field becomes the host; a value that getByName cannot turn
                    // into an address reports a resolve failure instead.
                    resolved.setHost(InetAddress.getByName(s[2].trim()));
                } catch (UnknownHostException e) {
                    listener.onResolveFailed(serviceInfo, NsdManager.FAILURE_INTERNAL_ERROR);
                    return;
                }
                // The port is always 1, since the device entry has no port field.
                resolved.setPort(1);
                listener.onServiceResolved(resolved);
                return;
            }
        }
        // A service with no matching entry fails with the same error code.
        listener.onResolveFailed(serviceInfo, NsdManager.FAILURE_INTERNAL_ERROR);
    }

    private static NsdServiceInfo info(String name, String type) {
        NsdServiceInfo info = new NsdServiceInfo();
        info.setServiceName(name);
        info.setServiceType(type);
        return info;
    }

    /** "_ipp._tcp.local." and "_ipp._tcp." both become "_ipp._tcp". */
    private static String plain(String type) {
        // Trimming and removing the dot first lets ".local" be seen at the end, so
        // _ipp._tcp.local. loses both; only one dot and one .local are taken off.
        String t = type.trim();
        if (t.endsWith(".")) {
            t = t.substring(0, t.length() - 1);
        }
        if (t.endsWith(".local")) {
            t = t.substring(0, t.length() - ".local".length());
        }
        return t;
    }
}
