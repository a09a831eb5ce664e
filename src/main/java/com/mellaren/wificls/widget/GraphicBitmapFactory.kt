/*
 * Each start of the thread runs the same sequence: run lowers the priority, loadPreferences fills
 * the three colors, readWifiState fills the level and text fields, and pushWidgetViews builds and
 * sends one RemoteViews per valid id. The fields are written only by those steps and read in
 * pushWidgetViews, so the order in run matters; pushing first would send zero colors and empty
 * texts. createBitmap lives in the companion and needs no thread, so other callers can draw the
 * gauge directly.
 */
package com.mellaren.wificls.widget

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.net.ConnectivityManager
import android.net.wifi.WifiManager
import android.os.Process
import android.preference.PreferenceManager
import android.support.v4.content.ContextCompat
import android.widget.RemoteViews
import com.mellaren.wificls.R

/**
 * One-shot thread for the graphic widget: reads Wi-Fi once and pushes widget_graphic to each id.
 * The companion draws the 240 degree gauge for the widget and its preview.
 */
class GraphicBitmapFactory(private val context: Context,
                           private val widgetIds: IntArray) : Thread() {

    private val appWidgetManager = AppWidgetManager.getInstance(context)
    private val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    private val wifiManager = context.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
    /**
     * All three colors stay 0, which is fully transparent, until loadPreferences runs.
     */
    private var sweepColor = 0
    private var primaryColor = 0
    private var secondaryColor = 0
    private var connected = false
    private var signalLevel = 0
    private var signalText = ""
    private var linkSpeedText = ""
    private var accessPointText = ""

    companion object {
        /**
         * A grey 240 degree track with the first sweep degrees of it in color, opening at the
         * bottom.
         */
        @JvmStatic
        fun createBitmap(context: Context, color: Int, sweep: Float): Bitmap {
            // side is in pixels and stroke is a twelfth of it. For example, side 120 gives stroke
            // 10: the arc is inset 10 px, the track is 5 px wide and the colored sweep is 10 px
            // wide.
            val side = context.resources.getDimension(R.dimen.widget_graphic_side)
            val stroke = side / 12
            val bmp = Bitmap.createBitmap(side.toInt(), side.toInt(), Bitmap.Config.ARGB_8888)
            val c = Canvas(bmp)
            val paint = Paint()
            paint.isAntiAlias = true
            paint.style = Paint.Style.FILL
            paint.color = ContextCompat.getColor(context, R.color.def_background_color)
            // The background disc fills the whole square bitmap, so the corners stay transparent.
            c.drawCircle(side / 2, side / 2, side / 2, paint)
            val rect = RectF(stroke, stroke, side - stroke, side - stroke)
            paint.style = Paint.Style.STROKE
            paint.strokeCap = Paint.Cap.ROUND
            paint.strokeWidth = stroke / 2
            paint.color = ContextCompat.getColor(context, R.color.wid_track_color)
            // Angles run clockwise from three o'clock. Starting at 150 and spanning 240 ends at
            // 390, that is 30, so the 120 degree gap between 30 and 150 is centered on 90, the
            // bottom.
            c.drawArc(rect, 150f, 240f, false, paint)
            paint.strokeWidth = stroke
            paint.color = color
            // A sweep of 0 is skipped, so no colored arc is drawn at all.
            if (sweep > 0f) c.drawArc(rect, 150f, sweep, false, paint)
            return bmp
        }
    }

    private fun loadPreferences() {
        with(PreferenceManager.getDefaultSharedPreferences(context)) {
            // Each color falls back to its resource default when the preference key is absent.
            sweepColor = getInt(context.getString(R.string.graphic_sweep_color), ContextCompat.getColor(context, R.color.def_progress_color))
            primaryColor = getInt(context.getString(R.string.graphic_primary_color), ContextCompat.getColor(context, R.color.def_primary_text_color))
            secondaryColor = getInt(context.getString(R.string.graphic_secondary_color), ContextCompat.getColor(context, R.color.def_secondary_text_color))
        }
    }

    private fun readWifiState() {
        val ni = connectivityManager.activeNetworkInfo
        // Only a connected Wi-Fi active network counts. A device whose active network is mobile
        // reads as not connected even with Wi-Fi on.
        connected = ni != null && ni.isConnected && ni.type == ConnectivityManager.TYPE_WIFI
        val info = wifiManager.connectionInfo
        if (connected && info != null) {
            val rssi = info.rssi
            // Map -95..-35 dBm linearly onto 0..100, as the other widgets do
            signalLevel = when {
                // Integer math truncates: -65 gives 100*30/60 = 50 and -66 gives 2900/60 = 48. -35
                // takes the else branch and also gives 100.
                rssi <= -95 -> 0
                rssi > -35 -> 100
                else -> (100 * (rssi + 95)) / 60
            }
            signalText = rssi.toString()
            linkSpeedText = info.linkSpeed.toString() + " " + context.getString(R.string.mbps)
            // The SSID comes in double quotes, which are removed, so "\"Home\"" shows as Home. A
            // null SSID shows as empty.
            accessPointText = info.ssid?.replace("\"", "") ?: ""
        } else {
            signalLevel = 0
            signalText = ""
            // Without Wi-Fi the widget still shows a speed of 0 with its unit, and the no-Wi-Fi
            // text in place of an SSID.
            linkSpeedText = "0 " + context.getString(R.string.mbps)
            accessPointText = context.getString(R.string.no_wifi)
        }
    }

    private fun pushWidgetViews(appWidgetId: Int) {
        val intent = Intent(context, GraphicWidget::class.java).apply {
            action = context.getString(R.string.action_widget_kick)
            putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
        }
        // The widget id is the request code, so each widget gets its own PendingIntent.
        // FLAG_CANCEL_CURRENT replaces an earlier one for the same id, so the current extra is
        // carried.
        val kickIntent = PendingIntent.getBroadcast(context.applicationContext, appWidgetId, intent, PendingIntent.FLAG_CANCEL_CURRENT)
        val views = RemoteViews(context.packageName, R.layout.widget_graphic).apply {
            // The sweep is proportional to the level: level 50 gives 240*50/100 = 120 degrees.
            setImageViewBitmap(R.id.background, createBitmap(context, sweepColor, 240f * signalLevel / 100))
            setTextViewText(R.id.siglevel, signalText)
            setTextViewText(R.id.linkspeed, linkSpeedText)
            setTextViewText(R.id.accesspt, accessPointText)
            setTextColor(R.id.siglevel, primaryColor)
            setTextColor(R.id.wifi_title, primaryColor)
            setTextColor(R.id.dbm_title, secondaryColor)
            setTextColor(R.id.linkspeed, secondaryColor)
            setTextColor(R.id.accesspt, secondaryColor)
            setOnClickPendingIntent(R.id.widget_layout, kickIntent)
        }
        // A failed update is swallowed, so the remaining ids still get their views.
        try {
            appWidgetManager.updateAppWidget(appWidgetId, views)
        } catch (r: RuntimeException) {}
    }

    override fun run() {
        // Background priority keeps this work from competing with the UI thread.
        Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND)
        loadPreferences()
        readWifiState()
        // Id 0 is AppWidgetManager.INVALID_APPWIDGET_ID and gets no views.
        widgetIds.filter { it != 0 }.forEach { pushWidgetViews(it) }
    }
}
