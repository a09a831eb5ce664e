/*
 * Runs a one-shot refresh of a single oval home-screen widget on its own background thread with a
 * Looper. Messages form a fixed chain: a blink shows the widget's blinker, 300 ms later the Wi-Fi
 * state is read into signalPercent, connected and the three texts, those fields are pushed to the
 * widget through RemoteViews, and an end step stops the Looper and puts a token into the blocking
 * queue. A second end message, posted 3 seconds after start, lets the thread finish even if the
 * chain does not reach its end step. Every step runs on this thread, so the shared fields need no
 * locking.
 */
package com.mellaren.wificls.widget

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
import android.app.PendingIntent
import android.view.View
import android.widget.RemoteViews
import com.mellaren.wificls.R
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.TimeUnit

class SignalPollThread(private val context: Context,
                       private val widgetId: Int,
                       private val blockingQueue: ArrayBlockingQueue<Int>
) : Thread() {

    /**
     * Action codes travel in a message's arg1 while every message uses what 0, so a single
     * removeMessages(0) clears all pending steps.
     */
    companion object {
        private const val ACTION_BLINK = 0
        private const val ACTION_UPDATE = 1
        private const val ACTION_PUSH = 2
        private const val ACTION_END = 3
    }

    private var manager: AppWidgetManager = AppWidgetManager.getInstance(context)
    private val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE)
            as ConnectivityManager
    private val wifiManager = context.applicationContext.getSystemService(Context.WIFI_SERVICE)
            as WifiManager

    /**
     * Created inside run after Looper.prepare, so it stays null until the thread has started.
     */
    private var handler: Handler? = null
    private var signalPercent = 0
    private var connected = false
    private var signalText = ""
    private var linkSpeedText = ""
    private var ssidText = ""

    private fun initPreferences() {
        val prefs = PreferenceManager.getDefaultSharedPreferences(context)
    }

    /**
     * Makes the blinker view visible; pushWidgetUpdate sets it invisible again at the end of the
     * chain. A RuntimeException from the widget manager is ignored so the message chain keeps
     * going.
     */
    private fun blinkWidget(appWidgetId: Int) {
        val widgetView = RemoteViews(context.packageName, R.layout.widget_oval)
        widgetView.setViewVisibility(R.id.blinker, View.VISIBLE)
        try {
            manager.updateAppWidget(appWidgetId, widgetView)
        } catch (ignored: RuntimeException) {}
    }

    private fun updateSignal() {
        val ni = connectivityManager.activeNetworkInfo
        // Only an active, connected network of Wi-Fi type counts; any other network type or no
        // network at all takes the else branch.
        connected = ni != null &&
                ni.isConnected &&
                ni.type == ConnectivityManager.TYPE_WIFI
        if (connected) {
            val info = wifiManager.connectionInfo
            // Missing connection info counts as -127 dBm, which maps to 0 percent, at 0 Mbps.
            val signalStrength = info?.rssi ?: -127
            // Linear map of -95..-35 dBm onto 0..100 percent with integer division: -65 gives
            // 30*100/60 = 50, and -80 gives 15*100/60 = 25.
            signalPercent = when {
                signalStrength <= -95 -> 0
                signalStrength > -35 -> 100
                else -> (signalStrength + 95) * 100 / 60
            }
            signalText = signalStrength.toString()
            linkSpeedText = (info?.linkSpeed ?: 0).toString() + " " + context.getString(R.string.mbps)
            // Every double quote character is removed from the SSID before display; a null SSID
            // becomes an empty string.
            ssidText = info?.ssid?.replace("\"", "") ?: ""

        } else {
            signalText = ""
            signalPercent = 0
            linkSpeedText = "0 " + context.getString(R.string.mbps)
            ssidText = context.getString(R.string.no_wifi)
        }
        // Posting the next step as a message rather than calling pushWidgetUpdate directly keeps
        // each step a separate entry on this thread's queue.
        handler?.sendMessage(handler!!.obtainMessage(0, ACTION_PUSH, 0))
    }

    private fun pushWidgetUpdate(appWidgetId: Int) {
        // Tapping the widget broadcasts the kick action to OvalWidget with this widget's id; using
        // the id as request code gives each widget its own PendingIntent, and FLAG_CANCEL_CURRENT
        // replaces any earlier one so the extra is current.
        val intent = Intent(context, OvalWidget::class.java)
        intent.action = context.getString(R.string.action_widget_kick)
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
        val pendingIntent = PendingIntent.getBroadcast(context.applicationContext,
                appWidgetId, intent, PendingIntent.FLAG_CANCEL_CURRENT)
        val widgetView = RemoteViews(context.packageName, R.layout.widget_oval)
        widgetView.setViewVisibility(R.id.blinker, View.INVISIBLE)
        // The progress bar's maximum is 100, so signalPercent is used unchanged.
        widgetView.setProgressBar(R.id.signal_progress, 100, signalPercent, false)
        // Exactly one of the signal value and the no-signal icon is visible, chosen by connected.
        widgetView.setViewVisibility(R.id.signal_values, if (connected) View.VISIBLE else View.INVISIBLE)
        widgetView.setViewVisibility(R.id.iv_no_signal, if (!connected) View.VISIBLE else View.INVISIBLE)
        widgetView.setTextViewText(R.id.signal_values, signalText)
        widgetView.setTextViewText(R.id.tv_speed, linkSpeedText)
        widgetView.setTextViewCompoundDrawables(R.id.tv_speed,
                if (connected) R.drawable.shape_data_connected else 0, 0, 0, 0)
        widgetView.setTextViewText(R.id.tv_operator, ssidText)
        widgetView.setOnClickPendingIntent(R.id.widget_layout, pendingIntent)
        try {
            manager.updateAppWidget(appWidgetId, widgetView)
        } catch (ignored: RuntimeException) {}
    }

    /**
     * Background priority keeps polling from competing with the UI thread.
     */
    override fun run() {
        Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND)
        Looper.prepare()
        // The no-argument Handler binds to the Looper of the thread that creates it, so it must be
        // created here, after Looper.prepare, for its messages to run on this thread.
        handler = object : Handler() {
            override fun handleMessage(msg: Message) {
                when (msg.arg1) {
                    ACTION_BLINK -> {
                        blinkWidget(widgetId)
                        sendMessageDelayed(obtainMessage(0, ACTION_UPDATE, 0), 300)
                    }
                    ACTION_UPDATE -> updateSignal()
                    ACTION_PUSH -> {
                        // An invalid widget id skips the push but still ends the run.
                        if (widgetId != AppWidgetManager.INVALID_APPWIDGET_ID)
                            pushWidgetUpdate(widgetId)
                        handler?.sendMessage(handler!!.obtainMessage(0, ACTION_END, 0))
                    }
                    ACTION_END -> {
                        // Clearing what-0 messages drops the pending 3-second end message; quit
                        // then lets Looper.loop return so run finishes.
                        handler?.removeMessages(0)
                        handler?.looper?.quit()
                        // Signals whoever waits on the queue that this run is over; if no slot
                        // frees up within 100 ms, offer returns false and the token is dropped.
                        blockingQueue.offer(1, 100, TimeUnit.MILLISECONDS)
                    }
                }
            }
        }
        initPreferences()
        handler?.sendMessage(handler!!.obtainMessage(0, ACTION_BLINK, 0))
        // Fallback end after 3000 ms in case the chain does not reach ACTION_END by itself.
        handler?.sendMessageDelayed(handler!!.obtainMessage(0, ACTION_END, 0), 3000)
        Looper.loop()
    }
}
