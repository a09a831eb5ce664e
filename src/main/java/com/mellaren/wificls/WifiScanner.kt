/*
 * Keeps a snapshot of the current Wi-Fi connection (SSID, link speed, signal and channel) read
 * from WifiManager. reset clears the fields, refills them from the connection info and then
 * notifies the optional listener, so the getters return the values from the last reset.
 */
package com.mellaren.wificls

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.wifi.WifiManager
import android.support.v4.content.ContextCompat

open class WifiScanner(context: Context) {

    private val appContext: Context = context

    private var listener: Listener? = null

    private val connectivityManager: ConnectivityManager =
            appContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

    private val wifiManager: WifiManager =
            appContext.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager

    private var ssid = ""
    private var channel = ""
    private var linkSpeed = 0
    /**
     * Integer.MAX_VALUE marks that there is no usable signal reading.
     */
    private var signal = Integer.MAX_VALUE
    private var hasLocationPermission =
            (ContextCompat.checkSelfPermission(appContext, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)

    private fun updateWifiInfo() {
        // If connectionInfo is null, the cleared values from reset stay. Quotes are stripped from
        // the SSID, a link speed of -1 becomes 0, and a frequency that is not in the channel table
        // gives channel "0".
        wifiManager.connectionInfo?.also { info ->
            val newSignal = info.rssi
            ssid = if (info.ssid != null) info.ssid.replace("\"", "") else ""
            linkSpeed = if (info.linkSpeed != -1) info.linkSpeed else 0
            channel = WifiUtils2.getChannel(info.frequency).toString()

            // Only RSSI values from -100 to -2 are kept; for example, -127 becomes
            // Integer.MAX_VALUE.
            signal = when (newSignal) {
                in -100..-2 -> newSignal
                else -> Integer.MAX_VALUE
            }
        }
    }

    open fun reset() {
        ssid = ""
        channel = ""
        linkSpeed = 0
        signal = Integer.MAX_VALUE
        updateWifiInfo()
        listener?.onChanged()
    }

    fun getSsid(): String {
        return ssid
    }

    fun getLinkSpeed(): Int {
        return linkSpeed
    }

    fun getSignal(): Int {
        return signal
    }

    fun setListener(listener: Listener) {
        this.listener = listener
    }

    fun clearListener() {
        listener = null
    }

    interface Listener {
        fun onChanged()
    }
}
