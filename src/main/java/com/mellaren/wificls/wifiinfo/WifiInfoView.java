/*
 * Callbacks a presenter uses to update the Wi-Fi details screen.
 */
package com.mellaren.wificls.wifiinfo;

import java.util.ArrayList;

public interface WifiInfoView {
	void hideProgress();
	void showProgress();
	void showToast(String message, int duration);
	void showWifiList(ArrayList<WifiInfoAdapter.Row> list);
}
