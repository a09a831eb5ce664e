/*
 * Polls a WifiScanner from its own Handler and pushes each reading to a MeterDisplay. start
 * creates a new scanner, shows zeroed data and schedules arg1 0 after 500 ms. arg1 0 resets the
 * scanner and schedules arg1 1 after 500 ms. arg1 1 copies signal, link speed and SSID into the
 * shared MeterData, renders it and schedules arg1 0 again after 2000 ms.
 */
package com.mellaren.wificls.meter;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.mellaren.wificls.R;
import com.mellaren.wificls.WifiScanner;

public final class MeterPresenter implements Handler.Callback, MeterController {
	private final int updateIntervalMs, refreshDelayMs;
	private final Handler handler;
	private final MeterData data;
	private WifiScanner model;
	private final Context context;
	private MeterDisplay display;

	public MeterPresenter(Context appContext) {
		this.context = appContext;
		updateIntervalMs = 500;
		refreshDelayMs = 2000;
		handler = new Handler(this);
		data = new MeterData();
	}

	/**
	 * Maps -95 dBm to 0 and -35 dBm to 100, clamped. For example, -65 gives (30*100)/60 = 50.
	 * Integer.MAX_VALUE means no reading, which shows as 0 with empty value text.
	 */
	private void refreshData() {
		int signal = model.getSignal();
		String dBm = "";
		if(signal != Integer.MAX_VALUE) {
			dBm = String.valueOf(model.getSignal());
			signal = model.getSignal() + 95;
		} else
			signal = -95 + 95;
		int percent = signal * 100/60;
		if(percent > 100)
			percent = 100;
		else if(percent < 0)
			percent = 0;
		data.setUnit(model.getLinkSpeed() + " " + context.getString(R.string.mbps));
		data.setPercent(percent);
		data.setValueText(dBm);
		data.setTitle(model.getSsid());
	}

	private void resetData() {
		data.setPercent(0);
		data.setValueText("");
		data.setTitle("");
		data.setUnit(context.getString(R.string.off));
	}

	@Override
	public void stop() {
		display = null;
		// All cycle messages use what 0, so this ends the loop.
		handler.removeMessages(0);
		model.clearListener();
	}

	@Override
	public void start(MeterDisplay meterVI) {
		display = meterVI;
		model = new WifiScanner(context);
		resetData();
		if (display != null)
			display.render(data);
		if (display != null)
			display.invalidate();
		// Clears an earlier cycle so that a repeated start never runs two loops at once.
		handler.removeMessages(0);
		handler.sendMessageDelayed(handler.obtainMessage(0, 0, 0), updateIntervalMs);
	}

	@Override
	public boolean handleMessage(Message msg) {
		switch (msg.arg1) {
			case 0:
				model.reset();
				if (display != null)
					display.invalidate();
				handler.sendMessageDelayed(handler.obtainMessage(0, 1, 0), updateIntervalMs);
				break;
			case 1: //REFRESH
				refreshData();
				if (display != null)
					display.render(data);
				handler.sendMessageDelayed(handler.obtainMessage(0, 0, 0), refreshDelayMs);
				break;
		}
		// Every message counts as handled; an unknown arg1 schedules nothing, so the cycle stops.
		return true;
	}
}
