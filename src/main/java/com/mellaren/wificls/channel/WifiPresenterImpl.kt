/*
 * Keeps a grouped Wi-Fi scan list and a connect/disconnect progress state for one attached
 * ScanListener. attach pushes an initial list, registers the broadcast receiver and starts a scan.
 * Each scan-results broadcast rebuilds the list through accessPoints and schedules another scan 3
 * s later as handler message 100, which handleMessage turns into startScan. onNetworkEvent records
 * a target SSID and phase and arms a 10 s timeout; network-state broadcasts reach
 * handleNetworkState, which reports the outcome and clears targetSsid, connecting, busy and
 * connectionPhase together. detach clears the same state, cancels both handler jobs and
 * unregisters the receiver.
 */
package com.mellaren.wificls.channel

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.net.wifi.ScanResult
import android.net.wifi.WifiManager
import android.os.Build
import android.os.Handler
import android.os.Message
import android.support.v4.content.ContextCompat
import com.mellaren.wificls.R
import com.mellaren.wificls.WifiUtils
import com.mellaren.wificls.WifiUtils2

class WifiPresenterImpl(private val appContext: Context) : Handler.Callback, ScanCallback {

	/**
	 * Null means the last scan broadcast arrived without location permission; accessPoints then
	 * treats it as empty and onNetworkSelected returns early.
	 */
	private var scanResults: List<ScanResult>? = ArrayList()

	private var view: ScanListener? = null
	/**
	 * Null until the first attach, which checks the permission again each time it is called.
	 */
	private var locationPermission: Boolean? = null
	/**
	 * Guards registerReceiver/unregisterReceiver so repeated attach or detach calls do not
	 * register twice or unregister an unregistered receiver.
	 */
	private var receiverRegistered = false
	/**
	 * Set only in phase 1 once an intermediate state (CONNECTING, AUTHENTICATING,
	 * OBTAINING_IPADDR) arrives; CONNECTED, FAILED and the timeout message all require it.
	 */
	private var connecting = false
	private var busy = false

	private val intentFilter = IntentFilter().apply {
		addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)
		addAction(WifiManager.WIFI_STATE_CHANGED_ACTION)
		addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION)
	}

	/**
	 * -1 idle, 1 connect requested, 2 disconnect requested, as set by onNetworkEvent.
	 */
	private var connectionPhase = -1
	/**
	 * Messages go to handleMessage; the Handler binds to the Looper of the thread constructing
	 * this object.
	 */
	private val handler = Handler(this)

	private val wifiManager = appContext.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
	private val connectivityManager = appContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

	private var targetSsid: String? = null

	/* Network state changes as intent */
	private val wifiReceiver = object : BroadcastReceiver() {
		override fun onReceive(context: Context, intent: Intent?) {
			intent?.action?.let { action ->
				when (action) {
					WifiManager.SCAN_RESULTS_AVAILABLE_ACTION -> {
						val wm = context.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
						// Results are read only with permission; otherwise null is stored so the
						// list shows only headers, placeholders and saved networks.
						if (locationPermission == true) {
							scanResults = wm.scanResults
						} else {
							scanResults = null
						}
						view?.onScanResults(accessPoints)
						view?.onScanStopped()
						// Removing first keeps at most one pending rescan, so the loop runs one
						// scan about every 3 s after each result batch.
						handler.removeMessages(100)
						handler.sendMessageDelayed(handler.obtainMessage(100, 0, 0), 3000)
					}
					WifiManager.WIFI_STATE_CHANGED_ACTION -> {
						when (intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_UNKNOWN)) {
							WifiManager.WIFI_STATE_ENABLED -> {
								// Re-enabling Wi-Fi restarts the scan loop after 3 s; disabling
								// cancels the pending rescan and stops it.
								handler.removeMessages(100)
								handler.sendMessageDelayed(handler.obtainMessage(100, 0, 0), 3000)
							}
							WifiManager.WIFI_STATE_DISABLED -> {
								handler.removeMessages(100)
								view?.onScanStopped()
								view?.showMessage(context.getString(R.string.wifi_dis))
							}
						}
					}
					WifiManager.NETWORK_STATE_CHANGED_ACTION -> {
						val networkInformation = intent.getParcelableExtra<NetworkInfo>(WifiManager.EXTRA_NETWORK_INFO)
						// The !! throws if the broadcast lacks the network-info extra.
						handleNetworkState(networkInformation!!.detailedState)
					}
				}
			}
		}
	}

	/**
	 * Always resets the progress state; a message is shown only for a connect that reached an
	 * intermediate state, so a stalled disconnect or a connect that never started ends silently.
	 */
	private val timeoutRunnable = Runnable {
		if (view != null && connectionPhase == 1 && connecting) {
			view?.showMessage(targetSsid + " - " + appContext.getString(R.string.conn_too_long))
		}
		targetSsid = null
		connecting = false
		busy = false
		connectionPhase = -1
	}

	/* External event for the given network */
	override fun onNetworkEvent(event: Int, ssid: String) {
		var error: String? = null
		// Stored for every event code, including 0 and 3 which do not set busy; an unknown code
		// only changes this.
		targetSsid = ssid
		when (event) {
			0 -> {
				// A saved network gets a settings hint on API 23+ or a plain message below; an
				// unsaved one gets the sav_dat_del text through error.
				if (isSavedNetwork(ssid)) {
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
						view?.showSettingsMessage(ssid + " - " + appContext.getString(R.string.not_created_by_app))
					} else {
						view?.showMessage(ssid + " - " + appContext.getString(R.string.err_del_sav_data))
					}
				} else {
					error = ssid + " - " + appContext.getString(R.string.sav_dat_del)
				}
			}
			1 -> {
				view?.showMessage(appContext.getString(R.string.connecting) + "...")
				busy = true
				connectionPhase = 1
				// Cancelled by a matching network state or by detach/onNetworkSelected. Otherwise
				// timeoutRunnable fires after 10 s; an earlier event's timeout is replaced.
				handler.removeCallbacks(timeoutRunnable)
				handler.postDelayed(timeoutRunnable, 10000)
			}
			2 -> {
				view?.showMessage(appContext.getString(R.string.disconnecting) + "...")
				busy = true
				connectionPhase = 2
				handler.removeCallbacks(timeoutRunnable)
				handler.postDelayed(timeoutRunnable, 10000)
			}
			3 -> {
				error = appContext.getString(R.string.error)
			}
		}
		error?.let { view?.showMessage(it) }
	}

	/* Connection state changes as detailed-state */
	private fun handleNetworkState(detailedState: NetworkInfo.DetailedState) {
		when (detailedState) {
			// The three intermediate states only mark that the requested connect has actually
			// started.
			NetworkInfo.DetailedState.CONNECTING -> {
				if (busy && connectionPhase == 1) connecting = true
			}
			NetworkInfo.DetailedState.AUTHENTICATING -> {
				if (busy && connectionPhase == 1) connecting = true
			}
			NetworkInfo.DetailedState.OBTAINING_IPADDR -> {
				if (busy && connectionPhase == 1) connecting = true
			}
			NetworkInfo.DetailedState.CONNECTED -> {
				// Completes only if the connected SSID matches the target; for example target Home
				// and connectionInfo SSID "\"Home\"" strip to equal strings. A mismatch leaves the
				// state for the timeout to clear.
				if (!busy || connectionPhase != 1 || !connecting) return
				val current = wifiManager.connectionInfo?.ssid?.replace("\"", "")
				if (current != null && targetSsid != null && targetSsid == current) {
					view?.showMessage(appContext.getString(R.string.connected))
					targetSsid = null
					connecting = false
					busy = false
					connectionPhase = -1
					handler.removeCallbacks(timeoutRunnable)
				}
			}
			// DISCONNECTED and IDLE both end a phase-2 request with the same reset.
			NetworkInfo.DetailedState.DISCONNECTED -> {
				if (busy && connectionPhase == 2) {
					view?.showMessage(appContext.getString(R.string.disconnected))
					targetSsid = null
					connecting = false
					busy = false
					connectionPhase = -1
					handler.removeCallbacks(timeoutRunnable)
				}
			}
			NetworkInfo.DetailedState.IDLE -> {
				if (busy && connectionPhase == 2) {
					view?.showMessage(appContext.getString(R.string.disconnected))
					targetSsid = null
					connecting = false
					busy = false
					connectionPhase = -1
					handler.removeCallbacks(timeoutRunnable)

				}
			}
			NetworkInfo.DetailedState.FAILED -> {
				// A failure before any intermediate state is ignored and left to the timeout.
				if (busy && connectionPhase == 1 && connecting) {
					view?.showMessage(appContext.getString(R.string.failed))
					targetSsid = null
					connecting = false
					busy = false
					connectionPhase = -1
					handler.removeCallbacks(timeoutRunnable)
				}
			}
			else -> {
			}
		}
	}

	/**
	 * Builds four sections, each a type-1 header followed by entries or a type-2 no_cha
	 * placeholder: the current network, results on its channel, all other results, and saved
	 * networks not in the scan.
	 */
	private val accessPoints: ArrayList<ScanAdapter.ScanItem>
		get() {
			// -5 stays when no scan result matches the current SSID and is then passed to
			// isNear/isSame as is.
			var currentChannel = -5
			var vendor: String
			var current: String? = null
			var numFound = 0
			val scanItems: ArrayList<ScanAdapter.ScanItem> = ArrayList()
			val results = scanResults ?: mutableListOf()

			val activeNetwork = connectivityManager.activeNetworkInfo
			if (activeNetwork != null && activeNetwork.isConnected) {
				if (activeNetwork.type == ConnectivityManager.TYPE_WIFI) {
					val wifiInfo = wifiManager.connectionInfo
					// connectionInfo reports the SSID in quotes, so they are stripped before
					// comparing with ScanResult.SSID.
					if (wifiInfo.ssid != null) current = wifiInfo.ssid.replace("\"", "")
				}
			}

			scanItems.clear()
			numFound = 0
			scanItems.add(ScanAdapter.ScanItem(1, false, appContext.getString(R.string.my_cha), 0, "", "", 0, 0, 0, 0))
			for (result in results) {
				if (current != null && current == result.SSID) {
					vendor = WifiUtils2.lookupVendor(appContext, result.BSSID)
					currentChannel = WifiUtils2.getChannel(result.frequency)
					numFound = 1
					scanItems.add(ScanAdapter.ScanItem(0, isSavedNetwork(result.SSID), "", WifiUtils2.getChannel(result.frequency), result.SSID, vendor, result.level,
							WifiUtils2.getFirstFrequency(result.frequency), result.frequency, WifiUtils2.getLastFrequency(result.frequency)))
					// Only the first result with the current SSID is listed; the later loops skip
					// that SSID, so its other BSSIDs appear nowhere.
					break
				}
			}

			if (numFound == 0) {
				scanItems.add(ScanAdapter.ScanItem(2, false, appContext.getString(R.string.no_cha), 0, "", "", 0, 0, 0, 0))
			}

			scanItems.add(ScanAdapter.ScanItem(1, false, appContext.getString(R.string.int_cha), 0, "", "", 0, 0, 0, 0))
			numFound = 0
			for (result in results) {
				// Empty (hidden) SSIDs are skipped only while connected; with current null they
				// are listed.
				if (current != null && (current == result.SSID || "" == result.SSID)) continue
				// Below 2500 MHz the check is isNear, above 5000 MHz isSame; a result between 2500
				// and 5000 MHz never lands here and goes to the next section.
				if (result.frequency < 2500 && WifiUtils2.isNear(WifiUtils2.getChannel(result.frequency), currentChannel)) {
					vendor = WifiUtils2.lookupVendor(appContext, result.BSSID)
					scanItems.add(ScanAdapter.ScanItem(0, isSavedNetwork(result.SSID), "", WifiUtils2.getChannel(result.frequency), result.SSID, vendor, result.level,
							WifiUtils2.getFirstFrequency(result.frequency), result.frequency, WifiUtils2.getLastFrequency(result.frequency)))
					numFound++
				} else if (result.frequency > 5000 && WifiUtils2.isSame(WifiUtils2.getChannel(result.frequency), currentChannel)) {
					vendor = WifiUtils2.lookupVendor(appContext, result.BSSID)
					scanItems.add(ScanAdapter.ScanItem(0, isSavedNetwork(result.SSID), "", WifiUtils2.getChannel(result.frequency), result.SSID, vendor, result.level,
							WifiUtils2.getFirstFrequency(result.frequency), result.frequency, WifiUtils2.getLastFrequency(result.frequency)))
					numFound++
				}
			}

			if (numFound == 0) scanItems.add(ScanAdapter.ScanItem(2, false, appContext.getString(R.string.no_cha), 0, "", "", 0, 0, 0, 0))

			scanItems.add(ScanAdapter.ScanItem(1, false, appContext.getString(R.string.oth_ch), 0, "", "", 0, 0, 0, 0))
			numFound = 0
			// Uses the same skip tests negated, so each remaining result lands in exactly one of
			// this section and the previous one.
			for (result in results) {
				if (current != null && (current == result.SSID || "" == result.SSID)) continue
				if (result.frequency < 2500 && WifiUtils2.isNear(WifiUtils2.getChannel(result.frequency), currentChannel)) continue
				if (result.frequency > 5000 && WifiUtils2.isSame(WifiUtils2.getChannel(result.frequency), currentChannel)) continue
				vendor = WifiUtils2.lookupVendor(appContext, result.BSSID)
				scanItems.add(ScanAdapter.ScanItem(0, isSavedNetwork(result.SSID), "", WifiUtils2.getChannel(result.frequency), result.SSID, vendor, result.level,
						WifiUtils2.getFirstFrequency(result.frequency), result.frequency, WifiUtils2.getLastFrequency(result.frequency)))
				numFound++
			}

			if (numFound == 0) scanItems.add(ScanAdapter.ScanItem(2, false, appContext.getString(R.string.no_cha), 0, "", "", 0, 0, 0, 0))

			numFound = 0

			scanItems.add(ScanAdapter.ScanItem(1, false, appContext.getString(R.string.saved_ch), 0, "", "", 0, 0, 0, 0))
			// configuredNetworks can be null, in which case only the placeholder is added.
			val savedNetworks = wifiManager.configuredNetworks

			savedNetworks?.let {
				for (wifiConfiguration in savedNetworks) {
					var foundAP = false
					var configSsid = wifiConfiguration.SSID
					if (configSsid != null) configSsid = configSsid.replace("\"", "")
					// A saved network is listed as type 3 only when no non-empty scan SSID equals
					// its quote-stripped SSID; it carries no channel or signal data.
					for (sr in results) {
						if (sr.SSID != null && "" != sr.SSID && sr.SSID == configSsid) {
							foundAP = true
							break
						}
					}
					if (configSsid != null && !foundAP) {
						scanItems.add(ScanAdapter.ScanItem(3, false, "", 0, configSsid, "", 0, 0, 0, 0))
						numFound++
					}
				}
			}

			if (numFound == 0) scanItems.add(ScanAdapter.ScanItem(2, false, appContext.getString(R.string.no_cha), 0, "", "", 0, 0, 0, 0))

			return scanItems
		}

	private fun securityType(capabilities: String): Int {
		val security: Int
		security = when {
			// WEP is tested before WPA; "[WPA2-PSK-CCMP][ESS]" gives 2, "[ESS]" gives 0.
			capabilities.toUpperCase().contains("WEP") -> {
				1
			}
			capabilities.toUpperCase().contains("WPA") -> {
				2
			}
			else -> {
				0
			}
		}
		return security
	}

	private fun isSavedNetwork(ssid: String?): Boolean {
		// Reads configuredNetworks on every call, so accessPoints queries it once per listed scan
		// result.
		val savedNetworks = wifiManager.configuredNetworks
		savedNetworks?.let {
			for (wifiConfiguration in savedNetworks) {
				if (wifiConfiguration.SSID != null && wifiConfiguration.SSID.replace("\"", "") == ssid) {
					return true
				}
			}
		}
		return false
	}

	/**
	 * Clears progress state and both Handler jobs before dropping the view, so no late message or
	 * timeout reaches a detached listener.
	 */
	override fun detach() {
		targetSsid = null
		connecting = false
		busy = false
		connectionPhase = -1
		handler.removeCallbacks(timeoutRunnable)
		view = null
		handler.removeMessages(100)
		if (receiverRegistered) {
			appContext.unregisterReceiver(wifiReceiver)
			receiverRegistered = false
		}
	}

	override fun attach(view: ScanListener) {
		this.view = view
		val permission = android.Manifest.permission.ACCESS_COARSE_LOCATION
		locationPermission = ContextCompat.checkSelfPermission(appContext, permission) == PackageManager.PERMISSION_GRANTED

		// A pending rescan is cancelled and the first list is built from whatever scanResults
		// holds from earlier scans.
		handler.removeMessages(100)
		view.onScanResults(accessPoints)

		val context = appContext.applicationContext
		if (!WifiUtils.INSTANCE.isLocationEnabled(context)) {
			view.showMessage(appContext.getString(R.string.snack_loc_enable))
		}

		if (!receiverRegistered) {
			appContext.registerReceiver(wifiReceiver, intentFilter)
			receiverRegistered = true
		}
		// When Wi-Fi is off no scan starts; a WIFI_STATE_ENABLED broadcast restarts the loop
		// later.
		if (wifiManager.isWifiEnabled) {
			view.onScanStarted()
			wifiManager.startScan()
		} else {
			view.showMessage(appContext.getString(R.string.wifi_dis))
		}
	}

	override fun handleMessage(msg: Message): Boolean {
		// Only arg1 is checked; every message this class sends is what 100 with arg1 0.
		if (msg.arg1 == 0) {
			handler.removeMessages(100)
			view?.onScanStarted()
			wifiManager.startScan()
		}
		return true
	}

	override fun onNetworkSelected(ssid: String) {
		// Selecting a network abandons any pending connect or disconnect and its timeout.
		targetSsid = null
		connecting = false
		busy = false
		connectionPhase = -1
		handler.removeCallbacks(timeoutRunnable)
		/* Existence of configured network */
		var existingNetworkId = -1
		var existingPreferredNetwork = 0
		/* Existence of visible network */
		var existingNetworkSecurity = -1
		var existingVisibleNetwork = false

		val savedNetworks = wifiManager.configuredNetworks
		val accessPoints = scanResults

		// Returns without calling the view when results are unavailable (no permission) or no
		// configurations are readable.
		if (accessPoints == null || savedNetworks == null) return
		/* Retrieve security of existing visible network */
		for (result in accessPoints) {
			if (result.SSID == null) continue
			if (result.SSID == ssid) {
				existingVisibleNetwork = true
				existingNetworkSecurity = securityType(result.capabilities)
				break
			}
		}
		/* Retrieve id and existence of configured network */
		for (found in savedNetworks) {
			var cleanSsid = found.SSID
			if (cleanSsid != null) cleanSsid = cleanSsid.replace("\"", "")
			if (cleanSsid != null && cleanSsid == ssid) {
				existingNetworkId = found.networkId
				/* Configuration exists and is the currently connected network */
				if (found.status == 0 /*current*/) {
					existingPreferredNetwork = 1
					break
				}
				/* Configuration exists and a network with this SSID is visible */
				if (existingVisibleNetwork) {
					existingPreferredNetwork = 2
					break
				}
				existingPreferredNetwork = 3
				break
			}
		}
		// Codes: 1 saved and current, 2 saved and visible, 3 saved only, 4 visible but unsaved (id
		// stays -1); security stays -1 unless visible. Neither saved nor visible gives 0 and no
		// callback.
		if (existingPreferredNetwork == 0 && existingVisibleNetwork) existingPreferredNetwork = 4

		if (existingPreferredNetwork != 0) view?.onNetworkInfo(ssid, existingNetworkId, existingNetworkSecurity, existingPreferredNetwork)
	}
}
