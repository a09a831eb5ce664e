/*
 * Lifecycle, refresh and scan-callback hooks that a discovery implementation must provide.
 */
package com.mellaren.wificls.discovery;

public interface DiscoveryController {
	void onStart();
	void onStop();
	void onPause();
	void onRefresh();
	void setScanCallback(ScanCallback callback);
}
