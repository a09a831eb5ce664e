package com.mellaren.wificls.discovery;

import java.util.ArrayList;

/**
 * Receives loaded hosts, messages to show, and the state and progress of a scan.
 */
public interface ScanCallback {
	void onHostsLoaded(ArrayList<DiscoveryAdapter.Item> items);
	void onMessage(String message, int unused);
	void onScanProgress(boolean started, int percent, String message);
}
