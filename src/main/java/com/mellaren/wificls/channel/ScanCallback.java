package com.mellaren.wificls.channel;

/**
 * Receives scan progress, results, plain messages and coded events.
 */
public interface ScanCallback {
    void onUpdate();

    void onResults(ScanListener listener);

    void onMessage(String message);

    void onEvent(int code, String message);
}
