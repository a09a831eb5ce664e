/*
 * Reads the file returned by WifiUtils2.INSTANCE.getArpTable() line by line and turns each wlan
 * entry that matches the pattern into a HostInfo tagged with the given SSID. Each host is then
 * handed to DiscoveryProvider.Companion.markHostCurrent. The scan ends at end of file, on a stop
 * request or on a read error, and in every case the reader is closed and discoveryHandler.stop()
 * is called.
 */
package com.mellaren.wificls.discovery;

import android.content.Context;
import android.util.Log;

import com.mellaren.wificls.WifiUtils2;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class ArpScanner {
	private final DiscoveryHandler discoveryHandler;
	private final Context context;

	public ArpScanner(Context context, DiscoveryHandler discoveryHandler) {
		this.context = context;
		this.discoveryHandler = discoveryHandler;
	}
	
	public final void scan(String ssid) {
		Pattern pattern; BufferedReader bufferedReader = null;

		try {
			// A line matches only if it has flag columns 0x1 and 0x2, a literal * column and a
			// device name starting with wlan. Group 1 captures the IP address and group 2 the MAC
			// address.
			pattern = Pattern.compile("([.:0-9]+)\\s+0x1\\s+0x2\\s+([:0-9a-fA-F]+)\\s+\\*\\s+wlan.*");

			bufferedReader = new BufferedReader(new FileReader(WifiUtils2.INSTANCE.getArpTable()));
			
			// Reading ends at end of file or as soon as isStopRequested() returns true.
			String line; while (!DiscoveryManager.Companion.isStopRequested()
			&& ((line = bufferedReader.readLine()) != null)) {
				Matcher matcher = pattern.matcher(line);
				if (matcher.matches()) {
					HostInfo host = new HostInfo();
					host.setResponseTime(1);
					host.setSsid(ssid);
					String ipAddress = matcher.group(1);
					host.setIpAddress(ipAddress);
					String macAddress = matcher.group(2);
					host.setMacAddress(macAddress);
					host.setDeviceType(2);
					host.setHostName("");
					host.setVendor(WifiUtils2.INSTANCE.lookupVendor(context, host.getMacAddress()));
					
					DiscoveryProvider.Companion.markHostCurrent(context, host);
				}
			}
		} catch (IOException e) {
			// a failed read just ends the scan
		} finally {
			try { if (bufferedReader != null) bufferedReader.close(); } catch (IOException e) {
				Log.e("ml_tag", e.getMessage());
			}
			// This sits in finally so the handler is told the scan has ended after an IOException
			// too.
			discoveryHandler.stop();
		}
	}
}
