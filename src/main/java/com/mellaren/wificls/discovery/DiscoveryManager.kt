/*
 * Controls discovery runs from the thread that builds it. startDiscovery checks for a connected
 * Wi-Fi network, starts a HandlerThread and sends code 0 to a new DiscoveryHandler, which reports
 * back through mHandler with codes 3 to 6. Each progress report goes to the ScanCallback and also
 * asks for a DeviceListTask reload, and startTask merges requests that arrive while a load is
 * running. The companion stop flag is shared with the discovery and scanner threads. onStop sets
 * it and sends code 12, while onPause drops the listener and sends code 12 without setting it.
 */
package com.mellaren.wificls.discovery

import android.content.Context
import android.net.ConnectivityManager
import android.os.AsyncTask
import android.os.Handler
import android.os.HandlerThread
import android.os.Message
import com.mellaren.wificls.R

class DiscoveryManager(appContext: Context
) : Handler.Callback, DiscoveryController, DeviceListTask.DeviceListCallback {

  private val mContext: Context
  private var mListener: ScanCallback? = null
  private var mRestartPending: Boolean = false
  private var mAsyncTask: DeviceListTask? = null
  private val mHandler: Handler
  private var mDiscoveryhandler: DiscoveryHandler?
  
  init {
    mHandler = Handler(this)
    mDiscoveryhandler = null
    mContext = appContext
    DiscoveryProvider.clearCurrent(mContext)
  }

  companion object {
    /**
     * Volatile because it is written on the caller's thread and read on the discovery looper and
     * in the IpScanner loop.
     */
    @Volatile private var stopRequested: Boolean = false
    fun setStopRequested(stop: Boolean) { stopRequested = stop }
    fun isStopRequested() = stopRequested
  }

  private fun notifyView(started: Boolean, progress: Int, msg: String) {
    if (mListener != null) {
      mListener!!.onScanProgress(started, progress, msg)
      // Every progress update also requests a device list reload, so the list fills in as hosts
      // are saved.
      startTask()
    }
  }

  private fun startDiscovery() {
    val manager = mContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    val netInfo = manager.activeNetworkInfo
    if (netInfo != null && netInfo.isConnected && netInfo.type == ConnectivityManager.TYPE_WIFI) {
      DiscoveryProvider.clearCurrent(mContext)
      notifyView(true, 0, "")
      val looper = HandlerThread("DiscoveryHandler")
      looper.start()
      mDiscoveryhandler = DiscoveryHandler(looper.looper, mContext, mHandler)
      mDiscoveryhandler?.sendMessage(mDiscoveryhandler!!.obtainMessage(0, 0, 0))
    } else {
      mListener?.onMessage(mContext.getString(R.string.disc_toast_message2),0)
    }
  }

  private fun cancelScan() {
    if (mDiscoveryhandler != null) {
      mDiscoveryhandler?.sendMessage(
              mDiscoveryhandler!!.obtainMessage(0, 12, 0))
    }
  }

  private fun startTask() {
    // The flag stays set when a task is already running, and onDevicesLoaded then starts one more
    // load, so a burst of requests becomes at most one follow-up load.
    mRestartPending = true
    if (mAsyncTask != null && mAsyncTask!!.status == AsyncTask.Status.RUNNING) {
      return
    }
    mAsyncTask = DeviceListTask(this, mContext)
    mAsyncTask?.execute()
    mRestartPending = false
  }

  override fun onStart() {
    DiscoveryManager.setStopRequested(false)
    // A non-null handler means a run is in progress; only code 4 clears it.
    if (mDiscoveryhandler == null) {
      startDiscovery()
    }
  }

  override fun setScanCallback(view: ScanCallback) {
    mListener = view
    startTask()
  }

  override fun onStop() {
    DiscoveryManager.setStopRequested(true)
    cancelScan()
  }

  override fun onPause() {
    mListener = null
    cancelScan()
  }

  override fun onRefresh() {
    startTask()
  }

  override fun onDevicesLoaded(hosts: ArrayList<DiscoveryAdapter.Item>) {
    if (mListener != null) {
      mListener?.onHostsLoaded(hosts)
      // Only runs while a listener is attached; after onPause a pending reload is left until the
      // next startTask.
      if (mRestartPending) {
        mAsyncTask = DeviceListTask(this, mContext)
        mAsyncTask?.execute()
        mRestartPending = false
      }
    }
  }

  override fun handleMessage(msg: Message): Boolean {
    when (msg.arg1) {
      3 -> notifyView(true, 0, "")
      4 -> {
        // Code 4 marks the run as finished, so the next onStart can begin a new one.
        mDiscoveryhandler = null
        notifyView(false, 100, "") }
      5 -> {
        val progress = msg.arg2
        notifyView(true, progress, msg.obj as String) }
      6 -> mListener?.onMessage(msg.obj as String, 0)
    }
    return true
  }
}
