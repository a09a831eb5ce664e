/*
 * Refreshes one simple widget on a background thread through a four-step message chain. The chain
 * shows the progress bar, reads Wi-Fi state after 300 ms, renders and pushes the final bitmap,
 * then finishes. loadPreferences runs once before the chain starts. readWifiState sets the signal
 * fields that pushWidgetViews passes to the renderer. A 3-second fallback finish limits how long
 * the thread lives, and finishing quits the Looper and offers a token to the blocking queue.
 */
package com.mellaren.wificls.widget

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.wifi.WifiManager
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.os.Process
import android.preference.PreferenceManager
import android.support.v4.content.ContextCompat
import android.view.View
import android.widget.RemoteViews
import com.mellaren.wificls.R
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.TimeUnit

internal class SimpleUpdateThread(private val context: Context,
                                  private val widgetId: Int,
                                  private val blockingQueue: ArrayBlockingQueue<Int>) : Thread() {

    private var units = ""
    private var connected = false
    private var activeBarColor = 0
    private var inactiveBarColor = 0
    private var backgroundColor = 0
    private var primaryColor = 0
    private var signalText = ""
    private var signalLevel = 0
    /**
     * Read from preferences and passed to the renderer unchanged.
     */
    private var barType = false
    private var handler: Handler? = null
    private var appWidgetManager: AppWidgetManager
    private var connectivityManager: ConnectivityManager
    private var wifiManager: WifiManager

    init {
        appWidgetManager = AppWidgetManager.getInstance(context)
        connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        wifiManager = context.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
    }

    /**
     * Per-widget settings: each key is the resource string followed by the widget id, with the
     * defaults given here for missing keys.
     */
    private fun loadPreferences() {
        with(PreferenceManager.getDefaultSharedPreferences(context)) {
            units = getString(context.getString(R.string.simple_units_key) + widgetId, "dBm") ?: "dBm"
            activeBarColor = getInt(context.getString(R.string.simple_active_bar_color) + widgetId, ContextCompat.getColor(context, R.color.def_widget_active_bar_color))
            inactiveBarColor = getInt(context.getString(R.string.simple_inactive_bar_color) + widgetId, ContextCompat.getColor(context, R.color.ml_color_8))
            backgroundColor = getInt(context.getString(R.string.simple_background_color) + widgetId, ContextCompat.getColor(context, R.color.def_widget_background_color))
            primaryColor = getInt(context.getString(R.string.simple_primary_color) + widgetId, ContextCompat.getColor(context, R.color.ml_color_15))
            barType = getBoolean(context.getString(R.string.simple_bar_type) + widgetId, false)
        }
    }

    /**
     * Makes the bar visible on a fresh layout as a busy indicator; a RuntimeException from the
     * update is discarded so the chain continues.
     */
    private fun drawWidget(appWidgetId: Int) {
        val views = RemoteViews(context.packageName, R.layout.widget_simple_small).apply {
            setViewVisibility(R.id.bar, View.VISIBLE)
        }
        try {
            appWidgetManager.updateAppWidget(appWidgetId, views)
        } catch (r: RuntimeException) {}
    }

    private fun readWifiState() {
        connectivityManager.activeNetworkInfo?.apply {
            connected = (isConnected && type == ConnectivityManager.TYPE_WIFI)
        } ?: run { connected = false }
        if(connected) {
            // A null connection info yields -127, which maps to level 0 and shows as "-127" in dBm
            // mode.
            val rssi = wifiManager.connectionInfo?.rssi ?: -127
            // Map -95..-35 dBm linearly onto 0..100
            signalLevel = when {
                // E.g. -50 dBm gives 100*45/60 = 75.
                rssi <= -95 -> 0
                rssi > -35 -> 100
                else -> (100 * (rssi + 95)) / 60
            }
            // Only "dBm" shows the raw RSSI; any other unit shows the 0..100 level.
            signalText = when(units) {
                "dBm" -> rssi.toString()
                else -> signalLevel.toString()
            }
        }
        else {
            // Disconnected state: level 0 and empty text.
            signalLevel = 0
            signalText = ""
        }
        // Moves on to step 2 so the render uses the values just read.
        handler?.sendMessage(handler!!.obtainMessage(0, 2, 0))
    }

    private fun pushWidgetViews(appWidgetId: Int) {
        val intent = Intent(context, SimpleWidget::class.java).apply {
            action = context.getString(R.string.action_widget_kick)
            putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
        }
        // The per-widget request code keeps each widget's tap intent separate, and
        // FLAG_CANCEL_CURRENT replaces the previous one.
        val kickIntent = PendingIntent.getBroadcast(context.applicationContext, appWidgetId, intent, PendingIntent.FLAG_CANCEL_CURRENT)
        val views = RemoteViews(context.packageName, R.layout.widget_simple_small).apply {
            // INVISIBLE hides the bar while keeping its space in the layout.
            setViewVisibility(R.id.bar, View.INVISIBLE)
            // The whole widget face is a single bitmap built from the colors, level, text,
            // connection state and bar type.
            setImageViewBitmap(R.id.widget_image, SimpleView.Renderer.renderBitmap(context, primaryColor, backgroundColor, activeBarColor, inactiveBarColor,
                    signalLevel, signalText, !connected, connected, barType))
            setOnClickPendingIntent(R.id.widget_layout, kickIntent)
        }
        try {
            appWidgetManager.updateAppWidget(appWidgetId, views)
        } catch (r: RuntimeException) {}
    }

    override fun run() {
        Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND)
        // Must precede Handler construction, because Handler() binds to this thread's Looper.
        Looper.prepare()
        // arg1 steps: 0 show bar, 1 read wifi, 2 push views, 3 finish
        handler = object : Handler() {
            override fun handleMessage(msg: Message) {
                when (msg.arg1) {
                    0 -> {
                        drawWidget(widgetId)
                        sendMessageDelayed(obtainMessage(0, 1, 0), 300L)
                    }
                    1 -> readWifiState()
                    2 -> {
                        // An id of 0 skips the push, but the chain still finishes.
                        if (widgetId != 0) pushWidgetViews(widgetId)
                        sendMessage(obtainMessage(0, 3, 0))
                    }
                    3 -> {
                        // Every message uses what 0, so this also clears the pending fallback
                        // finish.
                        removeMessages(0)
                        looper?.quit()
                        blockingQueue.offer(1, 100, TimeUnit.MILLISECONDS)
                    }
                }
            }
        }
        loadPreferences()
        handler?.sendMessage(handler!!.obtainMessage(0, 0, 0))
        // Ends the thread after 3 seconds if the chain has not finished by then.
        handler?.sendMessageDelayed(handler!!.obtainMessage(0, 3, 0), 3_000L)
        Looper.loop()
    }
}
