/*
 * Probes one address and, if the host answers or has a name, posts a HostInfo for it to the
 * DiscoveryHandler. configure must run before run, because the timeout and the probe flags are set
 * only there. run calls probe and then posts a closing message with arg1 2 carrying the address.
 * The device's own address and the gateway address are filled from NetworkData without any network
 * traffic. Any other address goes through isReachable, then optional TCP connects, then optional
 * ping, and after those always a reverse lookup and, if that finds no name, an optional NetBIOS
 * query.
 */
package com.mellaren.wificls.discovery;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.nio.charset.Charset;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class HostProber implements Runnable {

	private boolean resolveNetbios, tryTcpProbe, tryPing;
	private final String address;
	private final DiscoveryHandler.NetworkData data;
	private DiscoveryHandler handler;
	private Context context;
	private int timeoutMs;

	private final static int[] probePorts = new int[] {139, 445, 22, 80};
	private final static byte[] netbiosQuery = new byte[] {
			(byte)130, (byte)40, 0, 0, 0, 1, 0, 0, 0, 0, 0, 0,
			0x20,
			0x43,0x4b,
			0x41,0x41,0x41,0x41,0x41,0x41,0x41,0x41,
			0x41,0x41,0x41,0x41,0x41,0x41,0x41,0x41,
			0x41,0x41,0x41,0x41,0x41,0x41,0x41,0x41,
			0x41,0x41,0x41,0x41,0x41,0x41,
			0,
			0, 0x21, 0, 1 };

	public HostProber(String addr, Context context, DiscoveryHandler handler, DiscoveryHandler.NetworkData data) {
		this.address = addr;
		this.context = context;
		this.handler = handler;
		this.data = data;
	}

	/**
	 * Sends the fixed query to UDP port 137 and waits up to timeoutMs for a single reply; any
	 * exception yields "". A timeoutMs of 0 makes receive wait with no limit.
	 */
	private String queryNetbiosName() {
		String name = "";
		DatagramSocket socket = null;

		try {
			InetAddress dest = InetAddress.getByName(address);
			byte[] buffer = new byte[128];
			DatagramPacket packet = new DatagramPacket(buffer, buffer.length, dest, 137);
			DatagramPacket query = new DatagramPacket(netbiosQuery, netbiosQuery.length, dest, 137);
			socket = new DatagramSocket();
			socket.setSoTimeout(timeoutMs);
			socket.send(query);
			socket.receive(packet);
			byte[] data = packet.getData();
			// Takes the 16 characters at offsets 57 to 72 of the received buffer and trims the
			// padding.
			if (data != null && data.length >= 74) {
				String decoded = new String(data, Charset.forName("ASCII"));
				name = decoded.substring(57, 73).trim();
			}
		} catch (SocketException e) {
			// Unable to create socket
		} catch (UnsupportedEncodingException e) {
			// Unsupported charset encoding
		} catch (UnknownHostException e) {
			// Unable to resolve address
		} catch (SocketTimeoutException e) {
			// No response
		} catch (IOException e) {
			// I/O stream error
		} finally {
			if (socket != null)
				socket.close();
		}
		return name;
	}

	/**
	 * Runs the system ping for one packet with a deadline of timeoutMs in whole seconds (1500 ms
	 * gives -w 1, under 1000 gives -w 0). Returns true if any output line contains "from", then
	 * "time=", then "ms".
	 */
	private boolean pingHost(String hostAddress) {
		final String regex = ".*[fF]rom.*time=.*ms.*";
		BufferedReader in = null;
		boolean result = false;
		try {
			Process process = Runtime.getRuntime().exec("ping -c 1 -t 255 -w " + (timeoutMs / 1000) + " " + hostAddress);
			in = new BufferedReader(new InputStreamReader(process.getInputStream()));
			String data;
			while ((data = in.readLine()) != null) {
				Pattern p = Pattern.compile(regex);
				Matcher m = p.matcher(data);
				if (m.find() )
					result = true;
			}
			// Runs after all output is read; the result comes only from the output lines, never
			// from the exit code.
			process.waitFor();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (InterruptedException e) {
			e.printStackTrace();
		} finally {
			try {
				if (in != null)
					in.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return result;
	}

	/**
	 * Timeout is in milliseconds and is used by each probe step in turn.
	 */
	public void configure(int timeout, boolean tryTcpProbe, boolean tryPing, boolean resolveNetbios) {
		this.timeoutMs = timeout;
		this.tryTcpProbe = tryTcpProbe;
		this.tryPing = tryPing;
		this.resolveNetbios = resolveNetbios;
	}

	@Override
	public void run() {
		try {
			probe();
		} finally {
			// Announces the address with arg1 2 after probing, even when probe returns early, so the
			// last report follows every stored result.
			handler.sendMessage(handler.obtainMessage(0, 2, 0, address));
		}
	}

	private void probe() {
		// The stop request is checked only here, so a probe already past this point runs to the
		// end.
		if (DiscoveryManager.Companion.isStopRequested()) {
			return;
		}

		String mac = "";
		String hostname = "";
		int deviceType = 2; // Default other
		boolean success = false;

		if (address.equals(data.getDeviceIp())) {
			success = true;
			deviceType = 1; // Android
			mac = data.getDeviceMac();
			hostname = Build.MODEL;
		} else if (address.equals(data.getGatewayIp())) {
			success = true;
			deviceType = 0; // Router
			mac = data.getGatewayMac();
			hostname = "Router";
		} else {

			// TCP and ping are tried only while every earlier step has failed.
			try {
				InetAddress inetAddress = InetAddress.getByName(address);
				success = inetAddress.isReachable(timeoutMs);
				if (tryTcpProbe && !success) {
					// Each port gets its own socket and timeoutMs. The first connect that succeeds
					// ends the loop, and a failed connect moves on to the next port.
					for (int probePort : probePorts) {
						Socket socket = new Socket();
						try {
							socket.bind(null);
							socket.connect((new InetSocketAddress(address, probePort)), timeoutMs);
							success = true;
							break;
						} catch (IOException e) {
						} catch (IllegalArgumentException e) {
						} finally {
							try {
								socket.close();
							} catch (Exception e) {

							}
						}
					}
				}
				if (tryPing) {
					if (!success) {
						success = pingHost(address);
					}
				}
				// getHostName returns the literal address when reverse lookup fails, so a
				// different string means a name was found. A named host counts as found even if
				// every probe failed.
				if (!inetAddress.getHostName().equals(address)) {
					success = true;
					hostname = inetAddress.getHostName();
				}
				// NetBIOS is asked only when there is no DNS name, and a non-empty answer also
				// marks the host as found.
				if (hostname.equals("") && resolveNetbios) {
					hostname = queryNetbiosName();
					if (!hostname.equals(""))
						success = true;
				}
			} catch (IOException e) {
			}
		}
		// The result goes out with arg1 11 and the HostInfo under "host_data_key", with the
		// response time fixed at 1.
		if (success) {
			HostInfo result = new HostInfo();
			result.setResponseTime(1);
			String ssid = data.getSsid();
			// A null SSID or MAC drops the result, but run still posts its closing message.
			if (ssid == null)
				return;
			result.setSsid(ssid);
			result.setIpAddress(address);
			if (mac == null)
				return;
			result.setMacAddress(mac);
			result.setDeviceType(deviceType);
			result.setHostName(hostname);
			result.setVendor("");
			Bundle bundle = new Bundle();
			bundle.putParcelable("host_data_key", result);
			Message msg = handler.obtainMessage(0, 11, 0, null);
			msg.setData(bundle);
			handler.sendMessage(msg);
		}
	}
}
