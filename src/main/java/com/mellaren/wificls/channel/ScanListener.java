package com.mellaren.wificls.channel;

import java.util.List;

/**
 * Receives SSID changes, scan start and stop, results and errors.
 */
public interface ScanListener {
    void onSsidChanged(String ssid);

    void onScanStarted();

    void onScanStopped();

    void onScanResults(List<ScanAdapter.ScanItem> items);

    void onError(String message);

    void onNetworkInfo(String ssid, int networkId, int securityType, int ssidType);
}
