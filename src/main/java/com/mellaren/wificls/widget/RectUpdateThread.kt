/*
 * Refreshes one rectangular home-screen widget on its own background thread through a short
 * message-driven sequence. run() builds a Handler on this thread's Looper and loads the widget's
 * colors, size and units. It then steps through arg1 values: it shows the blinker, reads Wi-Fi
 * state into the fields after a delay, pushes the full RemoteViews, and finishes. readWifiState
 * fills the signal and text fields that pushWidgetViews later reads, so the two must run in that
 * order on this thread. Finishing quits the Looper and offers a token to the blocking queue; a
 * 3-second fallback message forces the finish if the chain stalls.
 */
package com.mellaren.wificls.widget

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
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

internal class RectUpdateThread(private val context: Context,
                                private val widgetId: Int,
                                private val blockingQueue: ArrayBlockingQueue<Int>) : Thread() {

    /**
     * Screen density multiplier that turns the 18dp icon size into pixels; e.g. at density 2.0 the
     * icons are 36 by 36 px.
     */
    private val density = context.resources.displayMetrics.density
    private var units = "dBm"
    /**
     * Layout selector: 0 is small, 1 is medium and any other value is large; the preference
     * default is 1.
     */
    private var size = 1
    private var connected = false
    private var signalText = ""
    private var signalLevel = 0
    private var linkSpeedText = ""
    private var accessPointText = ""
    private var progressColor = 0
    private var backgroundColor = 0
    private var primaryColor = 0
    private var secondaryColor = 0
    /**
     * Created in run() on this thread, so it stays null until the Looper is prepared, which is why
     * the calls on it are null-safe.
     */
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
     * Each key is the resource string followed by the widget id, so every widget instance keeps
     * its own settings; a missing key falls back to the default given here.
     */
    private fun loadPreferences() {
        with(PreferenceManager.getDefaultSharedPreferences(context)) {
            units = getString(context.getString(R.string.rect_units_key) + widgetId, "dBm") ?: "dBm"
            size = getInt(context.getString(R.string.pref_rect_size_key) + widgetId, 1)
            progressColor = getInt(context.getString(R.string.rect_progress_color) + widgetId, ContextCompat.getColor(context, R.color.def_widget_progress_color))
            backgroundColor = getInt(context.getString(R.string.rect_background_color) + widgetId, ContextCompat.getColor(context, R.color.def_widget_background_color))
            primaryColor = getInt(context.getString(R.string.rect_primary_color) + widgetId, ContextCompat.getColor(context, R.color.ml_color_15))
            secondaryColor = getInt(context.getString(R.string.rect_secondary_color) + widgetId, ContextCompat.getColor(context, R.color.ml_color_10))
        }
    }

    /**
     * Shows only the blinker on a fresh layout of the chosen size, as a busy indicator before real
     * values exist; a RuntimeException from the update is discarded so the sequence still
     * continues.
     */
    private fun drawWidget(appWidgetId: Int) {
        val layout = when(size) {
            0 -> R.layout.widget_rectangular_small
            1 -> R.layout.widget_rectangular_medium
            else -> R.layout.widget_rectangular_large
        }
        val views = RemoteViews(context.packageName, layout).apply {
            setViewVisibility(R.id.blinker, View.VISIBLE)
        }
        try {
            appWidgetManager.updateAppWidget(appWidgetId, views)
        } catch (r: RuntimeException) {}
    }

    private fun readWifiState() {
        // No active network, or an active network that is not a connected Wi-Fi one, leaves
        // connected false.
        connectivityManager.activeNetworkInfo?.apply {
            connected = (isConnected && type == ConnectivityManager.TYPE_WIFI)
        } ?: run { connected = false }
        val info = wifiManager.connectionInfo
        if (connected && info != null) {
            val rssi = info.rssi
            // Map -95..-35 dBm linearly onto 0..100
            signalLevel = when {
                rssi <= -95 -> 0
                rssi > -35 -> 100
                else -> (100 * (rssi + 95)) / 60
            }
            // Only the exact string "dBm" shows the raw RSSI, e.g. "-65"; any other unit shows the
            // 0..100 level, e.g. "50".
            signalText = if (units == "dBm") rssi.toString() else signalLevel.toString()
            linkSpeedText = info.linkSpeed.toString() + " " + context.getString(R.string.mbps)
            // Double quotes in the reported SSID are stripped, and a null SSID becomes empty text.
            accessPointText = info.ssid?.replace("\"", "") ?: ""
        } else {
            // Disconnected state: empty signal text, level 0, a "0" link speed, and the no-Wi-Fi
            // label as the access point text.
            signalText = ""
            signalLevel = 0
            linkSpeedText = "0 " + context.getString(R.string.mbps)
            accessPointText = context.getString(R.string.no_wifi)
        }
        // Advances to step 2 so the views are pushed with the values just read.
        handler?.sendMessage(handler!!.obtainMessage(0, 2, 0))
    }

    private fun pushWidgetViews(appWidgetId: Int) {
        // Tapping the widget broadcasts this kick action, with the widget id, back to RectWidget.
        val intent = Intent(context, RectWidget::class.java).apply {
            action = context.getString(R.string.action_widget_kick)
            putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
        }
        // The widget id is the request code, so each widget gets its own PendingIntent;
        // FLAG_CANCEL_CURRENT replaces any earlier one with these extras.
        val kickIntent = PendingIntent.getBroadcast(context.applicationContext, appWidgetId, intent, PendingIntent.FLAG_CANCEL_CURRENT)
        val layoutId = when(size) {
            0 -> R.layout.widget_rectangular_small
            1 -> R.layout.widget_rectangular_medium
            else -> R.layout.widget_rectangular_large
        }
        val views = RemoteViews(context.packageName, layoutId).apply {
            // The background bitmap draws signalLevel as progress in the chosen background and
            // progress colors.
            setImageViewBitmap(R.id.background, RectWidgetView.createSignalBitmap(context, size, backgroundColor, progressColor, signalLevel))
            // The no-signal icon's alpha is capped at 48 and the Wi-Fi icon's at 192, so both draw
            // fainter than an opaque primary color.
            if(!connected) setImageViewBitmap(R.id.iv_no_signal, createIconBitmap(context, primaryColor, 18f * density, 18f * density, R.drawable.ic_no_signal, 48))
            setImageViewBitmap(R.id.iv_wifi_icon, createIconBitmap(context, primaryColor, 18f * density, 18f * density, R.drawable.ic_meter_wifi_icon, 192))
            setViewVisibility(R.id.iv_no_signal, if(!connected) View.VISIBLE else View.GONE)
            // Hides the busy blinker shown by drawWidget.
            setViewVisibility(R.id.blinker, View.GONE)
            // A zero resource id leaves no drawable beside the link speed when disconnected.
            setTextViewCompoundDrawables(R.id.tv_linkspeed, if (connected) R.drawable.shape_data_connected else 0, 0, 0, 0)
            setTextViewText(R.id.signal_values, signalText)
            setTextViewText(R.id.tv_linkspeed, linkSpeedText)
            setTextViewText((R.id.tv_accesspt), accessPointText)
            setTextColor(R.id.signal_values, primaryColor)
            setTextColor(R.id.tv_linkspeed, secondaryColor)
            setTextColor(R.id.tv_accesspt, secondaryColor)
            setOnClickPendingIntent(R.id.widget_layout, kickIntent)
        }
        try {
            appWidgetManager.updateAppWidget(appWidgetId, views)
        } catch (r: RuntimeException) {}
    }

    override fun run() {
        Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND)
        // Must come before the Handler is constructed, because Handler() binds to the calling
        // thread's Looper.
        Looper.prepare()
        // arg1 steps: 0 show blinker, 1 read wifi, 2 push views, 3 finish
        handler = object : Handler() {
            override fun handleMessage(msg: Message) {
                when (msg.arg1) {
                    0 -> {
                        drawWidget(widgetId)
                        // Keeps the blinker on screen for 500 ms before Wi-Fi is read.
                        sendMessageDelayed(obtainMessage(0, 1, 0), 500L)
                    }
                    1 -> readWifiState()
                    2 -> {
                        // An id of 0 skips the push, but the chain still proceeds to finishing.
                        if (widgetId != 0) pushWidgetViews(widgetId)
                        sendMessage(obtainMessage(0, 3, 0))
                    }
                    3 -> {
                        // Every message uses what 0, so this drops all pending ones, including the
                        // 3-second fallback.
                        removeMessages(0)
                        looper?.quit()
                        // Hands a completion token to the queue's consumer; if the queue stays
                        // full for 100 ms, the token is dropped.
                        blockingQueue.offer(1, 100, TimeUnit.MILLISECONDS)
                    }
                }
            }
        }
        loadPreferences()
        handler?.sendMessage(handler!!.obtainMessage(0, 0, 0))
        // Fallback that ends the thread after 3 seconds even if the steps never reach step 3.
        handler?.sendMessageDelayed(handler!!.obtainMessage(0, 3, 0), 3_000L)
        // Blocks here, processing messages, until step 3 quits the Looper.
        Looper.loop()
    }

    companion object {
        /**
         * Renders a drawable resource into a width-by-height ARGB bitmap tinted with color.
         * mutate() keeps the tint off the drawable state shared with other users, and SRC_IN keeps
         * the drawable's shape while replacing its pixels with the tint. The tint's alpha is
         * clamped to maxAlpha: an opaque color with maxAlpha 48 draws at alpha 48, while a color
         * with alpha 30 keeps 30. Sizes are truncated to whole pixels, and a missing drawable
         * leaves the bitmap transparent.
         */
        fun createIconBitmap(context: Context, color: Int, width: Float, height: Float, res: Int, maxAlpha: Int): Bitmap {
            val d = ContextCompat.getDrawable(context, res)?.mutate()
            with (Color.alpha(color)) {
                d?.setColorFilter(PorterDuffColorFilter(Color.argb(if (this > maxAlpha) maxAlpha else this,
                        Color.red(color), Color.green(color), Color.blue(color)), PorterDuff.Mode.SRC_IN))
            }
            return Bitmap.createBitmap(width.toInt(), height.toInt(), Bitmap.Config.ARGB_8888).apply {
                with (Canvas(this)) {
                    d?.setBounds(0, 0, this.width, this.height)
                    d?.draw(this)
                }
            }
        }
    }
}
