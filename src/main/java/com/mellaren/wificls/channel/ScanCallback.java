package com.mellaren.wificls.channel;

/**
 * Attaches and detaches the view, and takes a tapped network and the events of its dialog.
 */
public interface ScanCallback {
    void detach();

    void attach(ScanListener listener);

    void onNetworkSelected(String ssid);

    void onNetworkEvent(int event, String ssid);
}
