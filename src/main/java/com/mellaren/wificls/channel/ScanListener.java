package com.mellaren.wificls.channel;

import java.util.List;

/**
 * Shows messages, a message with a Wi-Fi settings action, scan start and stop, results and a
 * tapped network's details.
 */
public interface ScanListener {
    void showSettingsMessage(String message);

    void onScanStarted();

    void onScanStopped();

    void onScanResults(List<ScanAdapter.ScanItem> items);

    void showMessage(String message);

    void onNetworkInfo(String ssid, int networkId, int securityType, int ssidType);
}
