/*
 * Runs one network discovery on a background looper as a state machine, choosing each step from
 * the code in arg1. Code 0 starts an IpScanner, and its per-address reports (code 2) drive
 * progress until the address scan ends (code 1). If DNS-SD is enabled and NSD is up, service
 * discovery runs next: first the service-type query, then one window per found type (code 9), each
 * closed by timeout code 8. After that, or straight away when DNS-SD is off, an ArpScanner host
 * scan starts. The receiver registered at construction and the controller both post code 12 to
 * stop. Progress, messages and the finish signal (code 4) go to uiHandler, and stopDiscovery quits
 * this looper, so each handler serves a single run.
 */
package com.mellaren.wificls.discovery

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.net.ConnectivityManager
import android.net.nsd.NsdManager
import android.net.wifi.WifiManager
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.preference.PreferenceManager
import com.mellaren.wificls.R
import com.mellaren.wificls.WifiUtils2

internal class DiscoveryHandler(
  looper: Looper,
  appContext: Context,
  uiHandler: Handler
) : Handler(looper) {
  private val context: Context = appContext
  private val uiHandler: Handler = uiHandler
  private var ipScanner: IpScanner? = null
  private var hostResolver: ArpScanner? = null
  private var nsdManager: NsdManager? = null
  private var nsdListener: NsdDiscoveryListener? = null
  private val serviceTypes = ArrayList<String>()
  private val wifiManager: WifiManager
  private val prefs: SharedPreferences
  private var autoScan = true
  private var pingEnabled = false
  private var connectEnabled = false
  private var netbiosEnabled = true
  private var timeoutMs = 1000
  private var serviceIndex = 0
  private var scannedCount = 0
  private var hostNameTicks = 0
  private var dnssdEnabled = false
  private val networkData = NetworkData()
  private var nsdState = NsdManager.NSD_STATE_DISABLED
  private var receiverRegistered = false
  /**
   * The receiver is registered without a handler, so it runs on the main thread; it only posts
   * code 12, leaving all stop work to the discovery looper.
   */
  private val connectivityReceiver = object : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
      val action = intent.action
      if (ConnectivityManager.CONNECTIVITY_ACTION == action) {
        val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val netInfo = manager.activeNetworkInfo
        if (netInfo == null || !netInfo.isConnected || netInfo.type != ConnectivityManager.TYPE_WIFI) {
          // wifi lost: stop the discovery
          this@DiscoveryHandler.sendMessage(obtainMessage(0, 12, 0))
        }
      } else if (NsdManager.ACTION_NSD_STATE_CHANGED == action) {
        // Cached for code 1, which starts service discovery only when the latest broadcast
        // reported NSD as enabled; the field starts out disabled.
        nsdState = intent.getIntExtra(NsdManager.EXTRA_NSD_STATE, NsdManager.NSD_STATE_DISABLED)
        if (nsdState == NsdManager.NSD_STATE_DISABLED && NsdDiscoveryListener.state.isDiscovering()) {
          this@DiscoveryHandler.sendMessage(obtainMessage(0, 12, 0))
        }
      }
    }
  }

  /**
   * Link snapshot filled once in init and shared by reference with IpScanner and the NSD listener;
   * gatewayMac simply returns the access point BSSID.
   */
  class NetworkData {
    var deviceMac: String? = null
    var deviceIp: String? = null
    var baseAddress: Long = 0
    var bssid: String? = null
    var gatewayIp: String? = null
    var ssid: String? = null
    var netmask: String? = null
    val gatewayMac: String? get() = bssid
  }

  init {
    // Clears the shared stop flag so a flag left by an earlier run does not end this one at its
    // first check.
    DiscoveryManager.setStopRequested(false)
    wifiManager = context.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
    prefs = PreferenceManager.getDefaultSharedPreferences(context)
    autoScan = prefs.getBoolean(context.getString(R.string.scan_auto_key), true)
    pingEnabled = prefs.getBoolean(context.getString(R.string.scan_pingmethod_key), false)
    connectEnabled = prefs.getBoolean(context.getString(R.string.scan_connectmethod_key), false)
    netbiosEnabled = prefs.getBoolean(context.getString(R.string.scan_netbiosmethod_key), true)
    // The timeout preference is stored as a string and parsed with toInt; the default is 1000 ms.
    timeoutMs = prefs.getString(context.getString(R.string.scan_timeout_key), "1000")!!.toInt()
    val nsdFilter = IntentFilter()
    nsdFilter.addAction(NsdManager.ACTION_NSD_STATE_CHANGED)
    nsdFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION)
    dnssdEnabled = PreferenceManager.getDefaultSharedPreferences(context).getBoolean(context.getString(R.string.scan_dnssd_key), false)
    // Pairs with stopDiscovery, which unregisters the receiver and resets this flag, so the
    // receiver is registered and unregistered once per run.
    if (!receiverRegistered) {
      context.registerReceiver(connectivityReceiver, nsdFilter)
      receiverRegistered = true
    }
    val info = wifiManager.connectionInfo
    if (info != null) {
      networkData.deviceMac = WifiUtils2.getMacAddress(info)
      networkData.bssid = info.bssid
      networkData.ssid = info.ssid
      if (networkData.ssid != null) {
        // Strips double-quote characters, which WifiInfo puts around UTF-8 network names; a null
        // SSID becomes empty so startHostScan still has a name.
        networkData.ssid = networkData.ssid?.replace("\"", "")
      } else {
        networkData.ssid = ""
      }
      val dhcpInfo = wifiManager.dhcpInfo
      if (dhcpInfo != null) {
        // WifiInfo and DhcpInfo give IPv4 addresses as ints in little-endian byte order, so each
        // one is converted before it is formatted or used in arithmetic.
        val ip = WifiUtils2.toBigEndian(info.ipAddress)
        // baseAddress holds the gateway address, not the network start; IpScanner clears its low
        // bits by the netmask width to get the first address.
        networkData.baseAddress = WifiUtils2.toBigEndian(dhcpInfo.gateway)
        val mask = WifiUtils2
            .toBigEndian(dhcpInfo.netmask)
        networkData.gatewayIp = WifiUtils2
            .formatIpAddress(networkData.baseAddress)
        networkData.netmask = WifiUtils2
            .formatIpAddress(mask)
        networkData.deviceIp = WifiUtils2
            .formatIpAddress(ip)
      }
    }
  }

  /**
   * After quit the looper drops later messages, including pending delayed timeouts, and code 4
   * lets DiscoveryManager clear its handler reference so the next onStart can build a new one.
   */
  private fun stopDiscovery() {
    if (receiverRegistered) {
      context.unregisterReceiver(connectivityReceiver)
      receiverRegistered = false
    }
    val loop = looper
    loop?.quit()
    uiHandler.sendMessage(uiHandler.obtainMessage(0, 4, 0))
  }

  /**
   * collectOnly sets the listener to gather service types from the DNS-SD meta-query; the delayed
   * code 8 closes that 5 s window, and code 10 starts the host-name progress ticks alongside it.
   */
  private fun startNsdDiscovery() {
    NsdDiscoveryListener.state.setNotifyComplete(true)
    NsdDiscoveryListener.state.setCollectOnly(true)
    nsdManager = context.getSystemService(Context.NSD_SERVICE) as NsdManager
    initNsdListener()
    nsdManager?.discoverServices("_services._dns-sd._udp.", NsdManager.PROTOCOL_DNS_SD, nsdListener)
    sendMessageDelayed(obtainMessage(8, 8, 0), 5000)
    sendMessage(obtainMessage(0, 10, 0))
  }

  private fun startHostScan() {
    hostResolver = ArpScanner(context, this)
    val ssid = networkData.ssid
    if (ssid != null) {
      hostResolver?.scan(ssid)
    }
  }

  private fun initNsdListener() {
    // A new listener is built for every discoverServices call, since NsdManager rejects a listener
    // that is already in use.
    nsdListener = NsdDiscoveryListener(context, this)
    if (nsdManager != null) {
      nsdListener!!.start(nsdManager!!, serviceTypes, networkData)
    }
  }

  fun stop() {
    hostResolver = null
    stopDiscovery()
  }

  fun showMessage(msg: String) {
    uiHandler.sendMessage(uiHandler.obtainMessage(0, 6, 0, msg))
  }

  override fun handleMessage(msg: Message) {
    when (msg.arg1) {
      // start the address scan
      0 -> {
        uiHandler.sendMessage(uiHandler.obtainMessage(0, 3, 0, null))
        ipScanner = IpScanner(context, this, networkData)
        ipScanner!!.configure(prefs, timeoutMs, autoScan, connectEnabled, pingEnabled, netbiosEnabled)
        ipScanner!!.startScan()
      }
      // address scan finished
      1 -> {
        ipScanner = null
        if (DiscoveryManager.isStopRequested()) {
          stopDiscovery()
        } else {
          if (dnssdEnabled && nsdState == NsdManager.NSD_STATE_ENABLED) {
            startNsdDiscovery()
          } else {
            startHostScan()
          }
        }
      }
      // one address scanned
      2 -> {
        if (ipScanner != null) {
          val hostCount = ipScanner!!.hostCount
          // Guarded against a zero count. Example: hostCount 253 and scannedCount 100 give 100 *
          // 100 / 253 = 39 percent.
          val scanProgress = if (hostCount <= 0) 0 else scannedCount * 100 / hostCount
          uiHandler.sendMessage(uiHandler.obtainMessage(0, 5,
              scanProgress, context.getString(R.string.disc_scan_ip) + " " + msg.obj))
          // IpScanner probes offsets 0..hostCount, which is hostCount + 1 addresses, so the report
          // that arrives while scannedCount equals hostCount is the last one and posts code 1
          // before the increment.
          if (scannedCount == hostCount) {
            sendMessage(obtainMessage(0, 1, 0))
          }
          scannedCount++
        }
      }
      // service discovery timed out
      8 -> {
        if (NsdDiscoveryListener.state.isDiscovering()) {
          try {
            // NsdManager throws IllegalArgumentException when the listener is not registered. That
            // case is only logged, and the step goes on. Otherwise onDiscoveryStopped posts the next
            // step (code 9 or 8).
            nsdManager?.stopServiceDiscovery(nsdListener)
            return
          } catch (e: IllegalArgumentException) {
            e.printStackTrace()
          }

        }
        // Reached when discovery had already stopped or stopServiceDiscovery threw; the host scan
        // follows unless a stop was requested.
        if (DiscoveryManager.isStopRequested()) {
          stopDiscovery()
        } else {
          startHostScan()
        }
      }
      // discover the next found service type
      9 -> {
        // Takes the collected serviceTypes one per message, each with its own 5 s code 8 timeout;
        // once the list is used up, code 8 is posted at once to move on.
        if (serviceIndex < serviceTypes.size) {
          initNsdListener()
          nsdManager?.discoverServices(serviceTypes[serviceIndex], NsdManager.PROTOCOL_DNS_SD, nsdListener)
          serviceIndex++
          sendMessageDelayed(obtainMessage(8, 8, 0), 5000)
        } else {
          sendMessage(obtainMessage(8, 8, 0))
        }
      }
      // host name progress tick
      10 -> {
        // Ticks 0 to 5 give 0, 20, ..., 100 percent in one-second steps, roughly matching the 5 s
        // discovery window; after tick 5 nothing more is scheduled.
        val progress = hostNameTicks * 100 / 5
        uiHandler.sendMessage(uiHandler.obtainMessage(0, 5,
            progress, "Getting Host Names"))
        if (hostNameTicks < 5) {
          sendMessageDelayed(obtainMessage(0, 10, 0), 1000)
          hostNameTicks++
        }
      }
      // store a found host
      11 -> {
        // The host comes in the message Bundle under host_data_key and is saved through
        // DiscoveryProvider on this looper.
        val host = msg.data.getParcelable<HostInfo>("host_data_key") as HostInfo
        DiscoveryProvider.saveHost(context, host)
      }
      // stop the discovery
      12 -> {
        // During the address scan, stopScan drains the pool and posts code 1, which ends the run
        // if a stop was requested. During service discovery, notifyComplete is switched off before
        // the stop call, and the run ends at once if the listener was not registered.
        if (ipScanner != null) {
          ipScanner?.stopScan()
        } else {
          if (NsdDiscoveryListener.state.isDiscovering()) {
            NsdDiscoveryListener.state.setNotifyComplete(false)
            try {
              nsdManager?.stopServiceDiscovery(nsdListener)
            } catch (ignored: IllegalArgumentException) {
              stopDiscovery()
            }

          } else {
            stopDiscovery()
          }
        }
      }
    }
  }
}
