/*
 * Runs a foreground service that refreshes every installed simple, rectangular and oval widget on
 * a repeating timer while auto update is on. onCreate prepares the notification, its channel and
 * the widget component names; an auto start intent puts the service in the foreground and kicks
 * UpdateHandler, which calls updateWidgets and reschedules itself every updateInterval seconds.
 * The loop ends when no widgets are found, when the notification is tapped (which sends the stop
 * action back to this service) or when the system restarts the service without an intent; the last
 * two also switch the auto update preference off.
 */
package com.mellaren.wificls.widget

import android.annotation.TargetApi
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Binder
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Message
import android.os.PowerManager
import android.preference.PreferenceManager
import android.support.v4.app.NotificationCompat
import android.support.v4.content.ContextCompat
import com.mellaren.wificls.R
import java.lang.ref.WeakReference

class WidgetService : Service() {

    private lateinit var spref: SharedPreferences
    private lateinit var stopIntent: Intent
    private lateinit var manager: AppWidgetManager
    private lateinit var pm: PowerManager
    private lateinit var notification: Notification
    private lateinit var simpleComp: ComponentName
    private lateinit var rectComp: ComponentName
    private lateinit var ovalComp: ComponentName
    private var notificationManager: NotificationManager? = null

    private val binder = LocalBinder()
    private val handler = UpdateHandler(this)

    private var updateInterval = 0

    companion object {
        /**
         * Process-wide flag set in onCreate and cleared in onDestroy, readable through isRunning
         * without binding to the service.
         */
        private var running: Boolean = false
        val isRunning: Boolean
            get() = running

        // Starts the service in the foreground when auto update is enabled in the preferences
        fun startAutoUpdateIfEnabled(ctxt: Context) {
            val context = ctxt.applicationContext
            val prefs = PreferenceManager.getDefaultSharedPreferences(context.applicationContext)
            val autoEnabled = prefs.getBoolean(context.getString(R.string.auto_update_key), false)
            if (autoEnabled) {
                val startIntent = Intent(context.applicationContext, WidgetService::class.java)
                startIntent.action = context.getString(R.string.action_auto_start)
                // On Android O and later this requires the service to call startForeground soon
                // after starting; onStartCommand does so for the auto start action set here.
                ContextCompat.startForegroundService(context, startIntent)
            }
        }
    }

    /**
     * Returns whether any widget exists, which is what keeps UpdateHandler's loop alive; with the
     * screen off it returns true without touching widgets, so the timer keeps ticking but does no
     * work until the device is interactive again.
     */
    fun updateWidgets(): Boolean {
        if (!pm.isInteractive)
            return true
        var widgetUpdated = false
        // A null or empty id array means no widget of that kind and leaves widgetUpdated
        // unchanged.
        val simpleIds = manager.getAppWidgetIds(simpleComp)
        if (simpleIds != null && simpleIds.isNotEmpty()) {
            simpleIds.forEach { SimpleWidget.updater.startUpdate(this, it) }
            widgetUpdated = true
        }
        val rectIds = manager.getAppWidgetIds(rectComp)
        if (rectIds != null && rectIds.isNotEmpty()) {
            rectIds.forEach { RectWidget.updater.startUpdate(this, it) }
            widgetUpdated = true
        }
        val ovalIds = manager.getAppWidgetIds(ovalComp)
        if (ovalIds != null && ovalIds.isNotEmpty()) {
            ovalIds.forEach { OvalWidget.updater.startUpdate(this, it) }
            widgetUpdated = true
        }
        return widgetUpdated
    }

    /**
     * LocalBinder declares no members, so a bound client gets no methods from it.
     */
    override fun onBind(intent: Intent): IBinder {
        return binder
    }

    inner class LocalBinder : Binder()

    @TargetApi(Build.VERSION_CODES.O)
    override fun onCreate() {
        running = true
        notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        spref = PreferenceManager.getDefaultSharedPreferences(this)
        stopIntent = Intent(applicationContext, WidgetService::class.java)
        stopIntent.action = getString(R.string.action_auto_stop)
        /**
         * Tapping the notification starts this service with the stop action, which onStartCommand
         * handles by turning auto update off and stopping.
         */
        val pendingIntent = PendingIntent.getService(this, 0, stopIntent, PendingIntent.FLAG_CANCEL_CURRENT)
        manager = AppWidgetManager.getInstance(this)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The channel is created only when missing, with lights, vibration and sound off; its
            // id must match the one given to the notification builder below.
            if (notificationManager?.getNotificationChannel("wss_channel_1") == null) {
                val nc = NotificationChannel("wss_channel_1",
                        getString(R.string.wid_sim_aut_upd),
                        NotificationManager.IMPORTANCE_DEFAULT)
                nc.enableLights(false)
                nc.enableVibration(false)
                nc.setSound(null, null)
                notificationManager?.createNotificationChannel(nc)
            }
        }
        /**
         * NotificationCompat ignores the channel id before Android O, so the same builder works on
         * older versions.
         */
        val builder = NotificationCompat.Builder(this, "wss_channel_1")
        builder.setPriority(NotificationCompat.PRIORITY_HIGH)
        builder.setContentTitle(getString(R.string.app_name))
        builder.setSmallIcon(R.drawable.ic_stat_autoupdate)
        builder.setContentIntent(pendingIntent)
        builder.setOngoing(true)
        builder.setContentText(getString(R.string.auto_widget_progress))
        builder.setSubText(getString(R.string.touch_to_stop))
        notification = builder.build()

        pm = getSystemService(Context.POWER_SERVICE) as PowerManager
        simpleComp = ComponentName(this, SimpleWidget::class.java)
        rectComp = ComponentName(this, RectWidget::class.java)
        ovalComp = ComponentName(this, OvalWidget::class.java)
    }

    /**
     * Removing what-0 messages ends the update loop; notification id 1 is the one passed to
     * startForeground.
     */
    override fun onDestroy() {
        running = false
        handler.removeMessages(0)
        notificationManager?.cancel(1)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Under START_STICKY the system delivers a null intent when it recreates the service after
        // killing it; this turns auto update off and stops instead of resuming the loop.
        if (intent == null) {
            spref.edit().putBoolean(getString(R.string.auto_update_key), false).apply()
            stopSelf()
        } else {
            val action = intent.action
            if (action != null && action == getString(R.string.action_auto_start)) {
                // Interval in seconds, 5 when unset; UpdateHandler turns it into a delay of
                // interval*1000 ms, e.g. 5000 ms.
                updateInterval = spref.getInt(getString(R.string.auto_update_interval), 5)
                startForeground(1, notification)
                // Dropping any scheduled tick before sending a new one keeps a repeated start from
                // running two loops at once.
                handler.removeMessages(0)
                handler.sendMessage(handler.obtainMessage(0, 1, 0))
            } else if (action != null && action == getString(R.string.action_auto_stop)) {
                spref.edit().putBoolean(getString(R.string.auto_update_key), false).apply()
                stopSelf()
            }
        }
        return Service.START_STICKY
    }

    /**
     * Holds the service only weakly so delayed messages do not keep a destroyed service alive;
     * once it is gone, messages are ignored and no further tick is scheduled.
     */
    private class UpdateHandler(service: WidgetService) : Handler() {
        private val serviceRef = WeakReference(service)

        override fun handleMessage(msg: Message) {
            val service = serviceRef.get()
            if (service != null) {
                when (msg.arg1) {
                    1 -> {
                        val updated = service.updateWidgets()
                        // With no widget of any of the three kinds there is nothing to refresh, so
                        // the service stops itself and schedules no further tick.
                        if (!updated) {
                            service.stopSelf()
                            return
                        }
                        sendMessageDelayed(obtainMessage(0, 1, 0),
                                (service.updateInterval * 1000).toLong())
                    }
                }
            }
        }
    }
}
