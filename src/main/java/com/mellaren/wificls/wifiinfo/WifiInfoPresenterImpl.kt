/*
 * Keeps a list of labelled Wi-Fi info rows and pushes it to whichever view is attached. attach
 * records the view and the permission state, then registers a receiver for scan and connectivity
 * broadcasts. A connectivity broadcast that reports Wi-Fi starts the handler loop, which requests
 * scans, toggles the progress indicator and refreshes the connection rows, while scan results fill
 * the channel, frequency and security rows. Losing Wi-Fi stops the loop and resets the rows.
 * detach clears the view, stops the loop and unregisters the receiver, so attach and detach must
 * alternate.
 */
package com.mellaren.wificls.wifiinfo

import android.Manifest
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.wifi.ScanResult
import android.net.wifi.WifiManager
import android.os.Handler
import android.os.Message
import android.support.v4.content.ContextCompat
import android.widget.Toast

import com.mellaren.wificls.R
import com.mellaren.wificls.WifiUtils
import com.mellaren.wificls.WifiUtils2

/**
 * Every handler message uses what = MSG_GENERATOR and arg1 picks the step, so
 * removeMessages(MSG_GENERATOR) cancels the whole scan and progress loop at once.
 */
internal class WifiInfoPresenterImpl(private val appContext: Context) : Handler.Callback, WifiInfoPresenter {

    private val wifiManager = appContext.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
    /**
     * Null until the first attach. Scan results are read only when this is true, and it is
     * re-checked on every attach.
     */
    private var locationGranted: Boolean? = null
    private var view: WifiInfoView? = null
    /**
     * Rows come from R.array.wifilist. The code below addresses them by fixed index up to 16, so
     * the array must yield at least 17 rows (51 entries).
     */
    private val infoItems = ArrayList<WifiInfoAdapter.Row>()
    /**
     * Handler(this) binds to the constructing thread's Looper, so the presenter must be built on a
     * thread that has one. handleMessage then runs on that thread.
     */
    private val handler = Handler(this)
    private val scanReceiver = ScanReceiver()
    private val intentFilter = IntentFilter()

    /**
     * Registered without a handler, so onReceive runs on the main thread and shares the rows with
     * the handler loop there.
     */
    private inner class ScanReceiver : BroadcastReceiver() {

        override fun onReceive(context: Context, intent: Intent) {
            when (intent.action) {
                WifiManager.SCAN_RESULTS_AVAILABLE_ACTION -> {

                    val mWifiManager = context.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager

                    // SSID of the connected Wi-Fi network, or null when not connected over Wi-Fi
                    val ssid: String? = {
                        val connManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
                        val networkInfo = connManager.activeNetworkInfo

                        if (networkInfo != null && networkInfo.isConnected && networkInfo.type == ConnectivityManager.TYPE_WIFI)
                            mWifiManager.connectionInfo?.ssid?.replace("\"", "") ?: ""
                        else null
                    }()

                    // Without the coarse location permission, no scan list is read. The channel,
                    // frequency and capability rows then keep their earlier values.
                    val results: List<ScanResult>? = if (locationGranted == true) mWifiManager.scanResults else null

                    // A null or empty scan list leaves every row untouched.
                    if (results != null && results.isNotEmpty()) {
                        for (entry in results) {
                            // Only the first result whose SSID equals the connected one updates
                            // the rows. A null ssid (not on Wi-Fi) matches nothing.
                            if (ssid != null && entry.SSID != null && entry.SSID == ssid) {
                                // Row 3 gets the channel that WifiUtils2 derives from the
                                // frequency, row 2 the frequency itself (for example 2437 MHz),
                                // and row 16 the raw capability string.
                                infoItems[3].setValue(WifiUtils2.getChannel(entry.frequency).toString())
                                infoItems[2].setValue("${entry.frequency} MHz")
                                infoItems[16].setValue(entry.capabilities)
                                // The view is refreshed at once rather than waiting for the next
                                // progress-off step.
                                view?.showWifiList(infoItems)
                                break
                            }
                        }
                    }
                }
                ConnectivityManager.CONNECTIVITY_ACTION -> {

                    val connManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
                    val networkInfo = connManager.activeNetworkInfo

                    // Not connected, or connected over something other than Wi-Fi: stop the loop
                    // and reset every row to its resource default. Otherwise a pending-scan step
                    // restarts the loop.
                    if (networkInfo?.isConnected != true || networkInfo.type != ConnectivityManager.TYPE_WIFI) {
                        handler.removeMessages(MSG_GENERATOR)
                        // populateItems rebuilds the rows from resources, so every value set
                        // earlier is lost.
                        populateItems()
                        if (view != null) {
                            view?.showWifiList(infoItems)
                            view?.hideProgress()
                            view?.showToast(context.getString(R.string.wifi_dis), Toast.LENGTH_SHORT)
                        }
                    } else {
                        // A running loop is replaced, not joined by a second one.
                        handler.removeMessages(MSG_GENERATOR)
                        // Sent with no delay. The 5 s wait before the first scan starts again on
                        // every Wi-Fi broadcast.
                        handler.sendMessage(handler.obtainMessage(MSG_GENERATOR, MSG_PENDING_SCAN, 0))
                    }
                }
            }
        }
    }

    /**
     * The receiver is registered in attach, not here, and must be unregistered in detach.
     */
    init {
        // The rows exist from construction, so attach can show them before any broadcast arrives.
        populateItems()
        intentFilter.apply {
            addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)
            addAction(ConnectivityManager.CONNECTIVITY_ACTION)
        }
    }

    /**
     * Must follow an attach. unregisterReceiver throws IllegalArgumentException for a receiver
     * that is not registered.
     */
    override fun detach() {
        // The view is cleared first, so anything that still runs afterwards only updates rows and
        // shows nothing.
        view = null
        handler.removeMessages(MSG_GENERATOR)
        appContext.unregisterReceiver(scanReceiver)
    }

    override fun attach(wifiInfoVI: WifiInfoView) {
        view = wifiInfoVI
        // The result decides whether ScanReceiver reads scan results at all.
        locationGranted = ContextCompat.checkSelfPermission(appContext, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
        // Any old loop is dropped. It restarts only from the next CONNECTIVITY_ACTION broadcast
        // that reports Wi-Fi.
        handler.removeMessages(MSG_GENERATOR)
        view?.showWifiList(infoItems)
        // Only a warning; attaching and registering still go ahead.
        if (!WifiUtils.INSTANCE.isLocationEnabled(appContext.applicationContext)) view?.showToast(appContext.getString(R.string.snack_loc_enable), Toast.LENGTH_LONG)
        // CONNECTIVITY_ACTION is a sticky broadcast, so registering delivers the latest one to the
        // receiver. On Wi-Fi that restarts the loop soon after attach.
        appContext.registerReceiver(scanReceiver, intentFilter)
    }

    /**
     * Public and called from ScanReceiver as well. Each call rebuilds the list from scratch rather
     * than appending to it.
     */
    fun populateItems() {
        infoItems.clear()
        // Entries are read as triples (string, int, string). Integer division drops a trailing
        // partial triple, e.g. 52 entries give 17 rows. A missing int reads as 0.
        val rows = appContext.resources.obtainTypedArray(R.array.wifilist)
        val size = rows.length() / 3
        for (i in 0 until size) {
            val index = i * 3
            infoItems.add(WifiInfoAdapter.Row(
                    rows.getString(index),
                    rows.getInt(index + 1, 0),
                    rows.getString(index + 2)))
        }
        // The TypedArray must not be used after recycle.
        rows.recycle()
    }

    /**
     * Inside with(wifiManager), connectionInfo is wifiManager.connectionInfo. The trailing Unit
     * makes the function return Unit.
     */
    private fun updateConnectionInfo() = with(wifiManager) {

        // Each DHCP int goes through WifiUtils2.toBigEndian and then formatIpAddress. Row 11 is
        // the gateway, rows 13 and 14 the DNS servers, and row 15 the DHCP server. A null dhcpInfo
        // leaves these rows unchanged.
        wifiManager.dhcpInfo?.apply {

            infoItems[11].setValue(WifiUtils2.formatIpAddress(WifiUtils2.toBigEndian(gateway)))
            infoItems[13].setValue(WifiUtils2.formatIpAddress(WifiUtils2.toBigEndian(dns1)))
            infoItems[14].setValue(WifiUtils2.formatIpAddress(WifiUtils2.toBigEndian(dns2)))
            infoItems[15].setValue(WifiUtils2.formatIpAddress(WifiUtils2.toBigEndian(serverAddress)))
        }

        // A null connectionInfo leaves every row below unchanged.
        connectionInfo?.apply {
            // Row 7 reflects the device's 5 GHz support, not the band of the current network.
            infoItems[7].setValue(if (wifiManager.is5GHzBandSupported) appContext.getString(R.string.supp) else appContext.getString(R.string.not_supp))
            infoItems[10].setValue(WifiUtils2.getMacAddress(this))
            // With a null bssid, the BSSID and vendor rows keep their earlier values.
            if (bssid != null) {
                infoItems[12].setValue(bssid)
                infoItems[6].setValue(WifiUtils2.lookupVendor(appContext, bssid))
            }
            infoItems[1].setValue("$rssi dBm")
            // Surrounding quotes are stripped, e.g. "\"Home\"" becomes Home.
            infoItems[4].setValue(if (ssid != null) ssid!!.replace("\"", "") else "")
            // -1 means the link speed is unknown; the row keeps its earlier value.
            if (linkSpeed != -1) infoItems[5].setValue("$linkSpeed Mbps")
            // Row 9 is the device's own IPv4 address, converted the same way as the DHCP rows.
            infoItems[9].setValue(WifiUtils2.formatIpAddress(WifiUtils2.toBigEndian(ipAddress)))
        }
        Unit
    }

    /**
     * PENDING_SCAN schedules the first scan after 5 s and starts progress. SCAN repeats every 60
     * s. PROGRESS_ON and PROGRESS_OFF alternate every 2 s, and each OFF refreshes the rows, so
     * info updates every 4 s. Each step reschedules itself until removeMessages(MSG_GENERATOR).
     */
    override fun handleMessage(msg: Message): Boolean {

        // arg1 picks the step. The handler is private and only this class sends to it, so every
        // message carries what = MSG_GENERATOR.
        when (msg.arg1) {
            MSG_PENDING_SCAN -> {
                handler.sendMessageDelayed(handler.obtainMessage(MSG_GENERATOR, MSG_SCAN, 0), SCAN_COOL_DOWN_PERIOD)
                handler.sendMessage(handler.obtainMessage(MSG_GENERATOR, MSG_PROGRESS_ON, 0))
            }
            MSG_SCAN -> {
                // startScan only requests a scan. Results arrive later as
                // SCAN_RESULTS_AVAILABLE_ACTION at ScanReceiver.
                wifiManager.startScan()
                handler.sendMessageDelayed(handler.obtainMessage(MSG_GENERATOR, MSG_SCAN, 0), SCAN_AUTO_PERIOD)
            }
            MSG_PROGRESS_ON -> {
                view?.showProgress()
                handler.sendMessageDelayed(handler.obtainMessage(MSG_GENERATOR, MSG_PROGRESS_OFF, 0), PROGRESS_ON_TIME)
            }
            MSG_PROGRESS_OFF -> {
                // The rows are read fresh just before progress hides, so each cycle shows current
                // connection data.
                updateConnectionInfo()
                view?.hideProgress()
                view?.showWifiList(infoItems)
                handler.sendMessageDelayed(handler.obtainMessage(MSG_GENERATOR, MSG_PROGRESS_ON, 0), PROGRESS_OFF_TIME)
            }
        }
        // Returning true marks the message handled, so Handler's own handleMessage is not called.
        return true
    }

    companion object {

        private const val MSG_GENERATOR = 0
        /**
         * Shares the value 0 with MSG_GENERATOR without clashing, since one is matched against
         * what and the other against arg1.
         */
        private const val MSG_PENDING_SCAN = 0
        private const val MSG_SCAN = 1
        private const val MSG_PROGRESS_ON = 2
        private const val MSG_PROGRESS_OFF = 3
        private const val PROGRESS_ON_TIME: Long = 2000 //ms
        private const val PROGRESS_OFF_TIME: Long = 2000 //ms
        /**
         * Measured from the loop's start, scans run at 5 s, 65 s, 125 s and so on.
         */
        private const val SCAN_AUTO_PERIOD: Long = 60000 //ms
        private const val SCAN_COOL_DOWN_PERIOD: Long = 5000 //ms
    }
}
