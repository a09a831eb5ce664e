package com.mellaren.wificls.discovery;

import java.util.ArrayList;

/**
 * Receives loaded hosts, each responding address, and the final result.
 */
public interface ScanCallback {
	void onHostsLoaded(ArrayList<DiscoveryAdapter.Item> items);
	void onHostFound(String ipAddress, int responseTime);
	void onScanFinished(boolean status, int ndevices, String info);
}
