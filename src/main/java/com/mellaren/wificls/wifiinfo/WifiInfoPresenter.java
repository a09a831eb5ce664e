/*
 * Contract for a presenter that is attached to a view, then detached.
 */
package com.mellaren.wificls.wifiinfo;

public interface WifiInfoPresenter {
	void attach(WifiInfoView view);
	void detach();
}
