/*
 * Probes a range of IPv4 addresses by submitting one HostProber per address to a pool of ten
 * threads. The range comes either from start and end preferences or from the gateway address and
 * netmask. configure must run before startScan because it supplies prefs. Each configuration error
 * sets the shared stop flag, shows a message and posts code 1 so DiscoveryHandler finishes.
 * stopScan drains the pool and always posts code 1.
 */
package com.mellaren.wificls.discovery

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import com.mellaren.wificls.R
import com.mellaren.wificls.WifiUtils2
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

internal class IpScanner(private val context: Context,
                         private val handler: DiscoveryHandler,
                         private val networkData: DiscoveryHandler.NetworkData) {
  private var baseAddress: Long = 0
  /**
   * The highest offset from baseAddress, not the number of addresses: the scan covers hostCount +
   * 1 addresses, and DiscoveryHandler uses this value as its progress divisor.
   */
  var hostCount: Int = 0
    private set
  private lateinit var prefs: SharedPreferences
  private var timeoutMs = 0
  private var useNetmask = false
  private var connectEnabled = false
  private var pingEnabled = false
  private var netbiosEnabled = false
  private var executor: ExecutorService? = null

  companion object {
    private const val TAG = "ml_tag"
  }

  private fun reportError(errorMsg: String) {
    // The flag is set first so that DiscoveryHandler takes its stop path on code 1 instead of
    // going on to service or host discovery.
    DiscoveryManager.setStopRequested(true)
    handler.showMessage(errorMsg)
    handler.sendMessage(handler.obtainMessage(0, 1, 0))
  }

  private fun parseRange(): Boolean {
    val startAddr = prefs.getString(context.getString(R.string.scan_ip_start_key), "0.0.0.0")!!
    val endAddr = prefs.getString(context.getString(R.string.scan_ip_end_key), "0.0.0.0")!!
    if (endAddr != "0.0.0.0" && startAddr != "0.0.0.0") {
      val nStart = WifiUtils2.ipToLong(startAddr)
      val nEnd = WifiUtils2.ipToLong(endAddr)
      if (nEnd < nStart) {
        return false
      }
      baseAddress = nStart
      hostCount = (nEnd - nStart).toInt()
      return true
    }
    return false
  }

  fun configure(spref: SharedPreferences, timeout: Int, useNetmask: Boolean,
                doConnect: Boolean, doPing: Boolean, doNetbios: Boolean) {
    prefs = spref
    timeoutMs = timeout
    this.useNetmask = useNetmask
    connectEnabled = doConnect
    pingEnabled = doPing
    netbiosEnabled = doNetbios
  }

  fun stopScan() {
    if (executor != null && !executor!!.isShutdown) {
      // shutdown refuses new probes but lets queued ones finish; if they take longer than 5 s,
      // shutdownNow interrupts them and waits up to 5 s more.
      executor!!.shutdown()
    }
    try {
      if (executor?.awaitTermination(5, TimeUnit.SECONDS) == false) {
        executor?.shutdownNow()
        executor?.awaitTermination(5, TimeUnit.SECONDS)
      }
    } catch (e: InterruptedException) {
      Log.e(TAG, e.message.toString())
      executor?.shutdownNow()
      Thread.currentThread().interrupt()
    } finally {
      // Posted in every case, including a null executor or an interrupt, so DiscoveryHandler
      // always receives the end signal.
      handler.sendMessage(handler.obtainMessage(0, 1, 0))
    }
  }

  fun startScan() {
    val gatewayIp = networkData.gatewayIp
    val chunks = gatewayIp?.split("\\.".toRegex())?.dropLastWhile { it.isEmpty() }
    // The gateway must split into four dotted parts; gatewayIp is null when no DHCP info was read.
    if (chunks == null || chunks.size != 4) {
      reportError(context.getString(R.string.ip_config_error))
      return
    }
    if (!useNetmask) {
      if (!parseRange()) {
        reportError(context.getString(R.string.invalid_ip))
        return
      }
    } else {
      val netMaskAddr = networkData.netmask
      if (netMaskAddr == null) {
        reportError(context.getString(R.string.ip_config_error))
        return
      }
      val slash = WifiUtils2.netmaskToPrefix(netMaskAddr)
      // Width of the host part of the address: slash 24 gives 8.
      val netmaskBits = 32 - slash
      baseAddress = WifiUtils2.clearLowBits(networkData.baseAddress, netmaskBits)
      hostCount = 0
      // Builds a value of netmaskBits one-bits: 8 bits give 255.
      for (i in 0 until netmaskBits) {
        hostCount = hostCount shl 1
        hostCount++
      }
      // For prefixes of 24 or more, the .0 and .255 ends are skipped. With a base ending in .0 and
      // hostCount 255, the base moves to .1 and hostCount drops to 254; the next check sees 1 +
      // 254 >= 255 and drops it to 253, so offsets 0..253 cover .1 to .254.
      if (slash >= 24 && (baseAddress and 0xFFL) == 0L) {
        baseAddress += 1
        hostCount--
      }
      if (slash >= 24 && (baseAddress and 0xFFL) + hostCount >= 255) {
        hostCount--
      }
      // With slash 32, hostCount starts at 0; a base ending in .0 drops it to -1, and the scan is
      // refused.
      if (hostCount < 0) {
        reportError(context.getString(R.string.ip_config_error))
        return
      }
    }
    executor = Executors.newFixedThreadPool(10)
    for (i in 0..hostCount) {
      // The flag is checked before each submission, so a stop halts queuing, but probes already
      // queued still run.
      if (DiscoveryManager.isStopRequested()) {
        break
      }
      val newAddress = baseAddress + i
      val address = WifiUtils2.formatIpAddress(newAddress)
      if (executor != null && !executor!!.isShutdown) {
        val hostProber = HostProber(address, context, handler, networkData)
        hostProber.configure(timeoutMs, connectEnabled, pingEnabled, netbiosEnabled)
        executor!!.execute(hostProber)
      }
    }
    // Lets queued probes finish and then frees the threads; startScan returns without waiting, and
    // DiscoveryHandler detects the end by counting code 2 reports.
    executor?.shutdown()
  }
}
