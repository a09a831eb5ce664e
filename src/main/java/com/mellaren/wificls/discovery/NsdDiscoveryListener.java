/*
 * Receives network service discovery callbacks, writes resolved hosts into DiscoveryProvider and
 * reports progress to a DiscoveryHandler. Static flags shared by all instances control each run:
 * with collectOnly set, found services are only appended as name-and-type strings to the list
 * given in start; otherwise each one is resolved and recordService saves or updates a host row
 * keyed by IP. start must be called before services arrive so the manager, list and network
 * details are set. When discovery stops, collectOnly is cleared and the handler receives either a
 * completion message or a message 8 status update.
 */
package com.mellaren.wificls.discovery;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.text.TextUtils;

import com.mellaren.wificls.R;
import com.mellaren.wificls.WifiUtils2;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class NsdDiscoveryListener implements NsdManager.DiscoveryListener {

    private final Context context;
    private final DiscoveryHandler handler;

    /**
     * Both stay null until start runs; onServiceFound then skips the work that needs them.
     */
    private NsdManager nsdManager;
    private ArrayList<String> serviceList;

    /**
     * Network snapshot taken in start; recordService uses it to recognise this device and the
     * router.
     */
    private String networkName;
    private String deviceAddress;
    private String deviceMac;
    private String routerAddress;
    private String routerMac;
    private final Pattern namePattern;
    private final Pattern ipPattern;

    // first pass only collects service types, later passes resolve each found service
    private static boolean collectOnly = true;
    /**
     * These flags are static, so they are shared by every instance. A run sets collectOnly and
     * notifyComplete at its start; each new listener resets discovering in its constructor.
     */
    private static boolean discovering = false;
    private static boolean notifyComplete = false;

    /**
     * Lets other classes set the static flags before a run and check whether discovery is active.
     */
    public static final DiscoveryState state = new DiscoveryState();

    public static final class DiscoveryState
    {
        private DiscoveryState() { }

        public final void setNotifyComplete(boolean state)
        {
            notifyComplete = state;
        }

        public final void setCollectOnly(boolean collect)
        {
            collectOnly = collect;
        }

        public final boolean isDiscovering()
        {
            return discovering;
        }
    }

    public NsdDiscoveryListener(final Context context, final DiscoveryHandler discoveryHandler)
    {
        super();
        this.context = context;
        this.handler = discoveryHandler;
        discovering = false;
        // Group 1 is the name, group 4 the first five MAC pairs with their separators, group 6 the
        // last pair; for "Printer [AA:BB:CC:DD:EE:FF]" this gives "Printer" and "AA:BB:CC:DD:EE:"
        // + "FF".
        namePattern = Pattern.compile("^(.*)(\\s+)(\\[)(([0-9A-Fa-f]{2}[:-]){5})([0-9A-Fa-f]{2})(\\])$");
        ipPattern = Pattern.compile("^(([0-9]{1,3}[\\.:-]){3})([0-9]{1,3})$");
    }

    public final void start(NsdManager manager, ArrayList<String> sList, DiscoveryHandler.NetworkData data)
    {
        nsdManager = manager;
        serviceList = sList;
        networkName = data.getSsid();
        deviceAddress = data.getDeviceIp();
        deviceMac = data.getDeviceMac();
        routerAddress = data.getGatewayIp();
        routerMac = data.getGatewayMac();
    }

    private void recordService(NsdServiceInfo serviceInfo)
    {
        final String address = serviceInfo.getHost().getHostAddress();
        String ip = null;
        String mac = "";
        String name = serviceInfo.getServiceName();
        // Escaped sequences in the name are replaced with spaces before any matching.
        if(name.contains("\\\\032")) name = name.replace("\\\\032", " ");

        // Names holding a 17-character hex-and-colon run, an @ sign and a 25-character run are
        // blanked rather than stored.
        if(name.matches(".*[:0-9a-fA-F]{17}@[:0-9a-fA-F]{25}.*"))
            name = "";
        else
        {
            // a trailing "[xx:xx:xx:xx:xx:xx]" in the service name carries the device MAC
            if(name.matches("^(.*)(\\s+)(\\[)(([0-9A-Fa-f]{2}[:-]){5})([0-9A-Fa-f]{2})(\\])$"))
            {
                final Matcher matcher = namePattern.matcher(name);
                if(matcher.find())
                {
                    name = matcher.group(1);
                    mac = matcher.group(4) + matcher.group(6);
                }
                else name = "";
            }
        }

        if(address.matches("^(([0-9]{1,3}[\\.:-]){3})([0-9]{1,3})$"))
        {
            final Matcher matcher = ipPattern.matcher(address);
            if(matcher.find()) ip = matcher.group(1) + matcher.group(3);
        }

        // Addresses that do not match ipPattern, such as IPv6 forms, are not recorded.
        if(ip == null) return;

        final String[] args = {ip};

        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(DiscoveryProvider.Companion.getContentUri(), null,
                    "ip=?", args, null);
            // For an IP already stored, only an empty stored name is filled in and the row marked
            // current; a row that already has a name is left unchanged.
            if(cursor != null && cursor.getCount() > 0 && cursor.moveToFirst())
            {
                if("".equals(cursor.getString(cursor.getColumnIndex("name"))))
                {
                    final ContentValues values = new ContentValues();
                    values.put("name", name);
                    values.put("current", 1);
                    context.getContentResolver().update(DiscoveryProvider.Companion.getContentUri(), values,
                            "ip=?", args);
                }
            }
            else
            {
                HostInfo hostInfo = new HostInfo();
                hostInfo.setResponseTime(1);
                // Returning here still closes the cursor in the finally block; no host is saved
                // without a network name.
                if(networkName == null) return;
                hostInfo.setSsid(networkName);
                hostInfo.setIpAddress(ip);
                hostInfo.setMacAddress(mac);
                // The host gets type 1 and the device MAC when its IP is this device's, type 0 and
                // the router MAC when it is the gateway, and type 2 otherwise, where a MAC not
                // taken from the name is looked up by IP.
                if(TextUtils.equals(deviceAddress, hostInfo.getIpAddress()))
                {
                    if(deviceMac == null) return;
                    hostInfo.setMacAddress(deviceMac);
                    hostInfo.setDeviceType(1);
                    if(name.equals("")) hostInfo.setHostName(context.getString(R.string.dis_dev));
                    else hostInfo.setHostName(name);
                }
                else if(TextUtils.equals(routerAddress, hostInfo.getIpAddress()))
                {
                    if(routerMac == null) return;
                    hostInfo.setMacAddress(routerMac);
                    hostInfo.setDeviceType(0);
                    if(name.equals("")) hostInfo.setHostName(context.getString(R.string.dis_rou));
                    else hostInfo.setHostName(name);
                }
                else
                {
                    if("".equals(hostInfo.getMacAddress()))
                        hostInfo.setMacAddress(WifiUtils2.INSTANCE.getMacForIp(hostInfo.getIpAddress()));
                    hostInfo.setDeviceType(2);
                    hostInfo.setHostName(name);
                }
                DiscoveryProvider.Companion.saveHost(context, hostInfo);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    @Override
    public final void onDiscoveryStarted(final String service)
    {
        discovering = true;
    }

    @Override
    public final void onDiscoveryStopped(final String service)
    {
        discovering = false;
        // Clearing collectOnly makes the next discovery run resolve services instead of only
        // listing them.
        collectOnly = false;
        // Drops any queued message 8 so only the latest status is pending.
        handler.removeMessages(8);
        // With notifyComplete set, the handler gets a what-0 message with arg1 9 instead of the
        // usual status message.
        if(notifyComplete)
        {
            handler.sendMessage(handler.obtainMessage(0, 9, 0));
        }
        else
            handler.sendMessage(handler.obtainMessage(8, 8, 0));
    }

    @Override
    public final void onServiceFound(final NsdServiceInfo serviceInfo)
    {
        if(collectOnly)
        {
            // For name "Printer" and type "_ipp._tcp.local." this gives "Printer._ipp._tcp.";
            // replace removes every "local." in the string.
            String name = (serviceInfo.getServiceName() + "." + serviceInfo.getServiceType()).replace("local.", "");
            if(serviceList != null) serviceList.add(name);
        }
        else
        {
            // Resolves complete asynchronously; each success or failure drops the pending message
            // 8 and posts a new one, so a burst of results leaves a single pending update.
            if(nsdManager != null) nsdManager.resolveService(serviceInfo, new NsdManager.ResolveListener() {
                @Override
                public void onResolveFailed(NsdServiceInfo serviceInfo, int errorCode) {
                    handler.removeMessages(8);
                    handler.sendMessage(handler.obtainMessage(8, 8, 0));
                }

                @Override
                public void onServiceResolved(NsdServiceInfo serviceInfo) {
                    recordService(serviceInfo);
                    handler.removeMessages(8);
                    handler.sendMessage(handler.obtainMessage(8, 8, 0));
                }
            });
        }
    }

    @Override
    public final void onStartDiscoveryFailed(String svcType, int errorCode)
    {
        discovering = false;
        // A start failure clears discovering and posts what 0 with arg1 8, the same as a stop
        // failure.
        handler.sendMessage(handler.obtainMessage(0, 8, 0));
    }

    @Override
    public final void onStopDiscoveryFailed(String svcType, int errorCode)
    {
        discovering = false;
        handler.sendMessage(handler.obtainMessage(0, 8, 0));
    }

    /**
     * Lost services are ignored, so rows already saved stay in the provider.
     */
    @Override
    public final void onServiceLost(NsdServiceInfo serviceInfo) { }
}
