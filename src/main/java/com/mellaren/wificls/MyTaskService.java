/*
 * Schedules, runs and cancels a persisted periodic GcmNetworkManager task that refreshes every
 * placed SimpleWidget, and also handles a task that checks a server for newer OUI vendor records.
 * Both static helpers and the widget path read the same auto-update preference and widget list, so
 * the task only exists while refresh is enabled and at least one widget is placed. onRunTask fills
 * the shared context, prefs and manager fields before any private method runs, so those methods
 * must only be called from it. The OUI path compares the local last record id from OUIService with
 * the server's count and may post a notification that opens MainActivity.
 */
package com.mellaren.wificls;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;

import com.mellaren.wificls.activities.MainActivity;
import com.mellaren.wificls.widget.SimpleWidget;
import com.mellaren.wificls.widget.WidgetRefreshThread;
import com.google.android.gms.gcm.GcmNetworkManager;
import com.google.android.gms.gcm.GcmTaskService;
import com.google.android.gms.gcm.PeriodicTask;
import com.google.android.gms.gcm.TaskParams;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.GregorianCalendar;

import org.apache.commons.io.IOUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class MyTaskService extends GcmTaskService {

    /**
     * Monitor that updateWidgets waits on to hold the task open while the refresh threads run.
     */
    final Object lock = new Object();
    /**
     * Set in onRunTask; updateWidgets and checkOuiUpdate read it and would fail with a
     * NullPointerException if called before then.
     */
    SharedPreferences prefs;
    private Context context;
    GcmNetworkManager networkManager;

    /**
     * Removes the task by the same tag used when scheduling, so the tag string must match in both
     * places.
     */
    public static void cancelWidgetUpdate(Context context) {
        GcmNetworkManager networkManager = GcmNetworkManager.getInstance(context.getApplicationContext());
        networkManager.cancelTask("simple_widget_update",
                MyTaskService.class);
    }

    /**
     * Does nothing when auto refresh is off or no widget is placed, so calling it is harmless in
     * either state.
     */
    public static void schedulePeriodicUpdate(Context context, boolean update) {
        Context appContext = context.getApplicationContext();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(appContext.getApplicationContext());
        boolean isAutoRefreshEnabled = prefs.getBoolean(appContext.getString(R.string.auto_update_key), false);
        if (isAutoRefreshEnabled) {
            AppWidgetManager widgetManager = AppWidgetManager.getInstance(appContext);
            int[] widgetIds = widgetManager.getAppWidgetIds(new ComponentName(appContext, SimpleWidget.class));
            boolean areWidgetsPlaced = widgetIds.length > 0;
            if (areWidgetsPlaced) {
                // The interval is stored as a string preference in seconds, so the default of 3600
                // gives one run per hour; a non-numeric value makes parseInt throw
                // NumberFormatException.
                int interval = Integer.parseInt(prefs.getString(appContext.getString(R.string.widget_auto_update_interval_key), "3600"));
                // With update true an existing task under this tag is replaced, so a changed
                // interval takes effect; with false an existing task is kept, and persistence
                // keeps it across reboots.
                PeriodicTask task = new PeriodicTask.Builder()
                        .setService(MyTaskService.class)
                        .setTag("simple_widget_update")
                        .setPeriod(interval)
                        .setRequiredNetwork(2)
                        .setUpdateCurrent(update)
                        .setPersisted(true)
                        .build();
                GcmNetworkManager networkManager = GcmNetworkManager.getInstance(appContext);
                networkManager.schedule(task);
            }
        }
    }

    @Override
    public int onRunTask(TaskParams taskParams) {
        context = getApplicationContext();
        networkManager = GcmNetworkManager.getInstance(context);
        prefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
        String tag = taskParams.getTag();
        // Any unknown tag falls through and is still reported as done.
        switch (tag) {
            case "simple_widget_update":
                updateWidgets();
                break;
            case "check_oui":
                checkOuiUpdate();
                break;
            default:
        }
        // 0 is GcmNetworkManager's success result, so a failed refresh or check is not retried.
        return 0;
    }

    @Override
    public void onInitializeTasks() {
        // Passes false so that re-registering lost tasks does not replace one that already exists.
        schedulePeriodicUpdate(this, false);
    }

    private void updateWidgets() {
        // The task cancels itself when refresh has been turned off or the last widget removed,
        // instead of running with nothing to do.
        boolean isAutoRefreshEnabled = prefs.getBoolean(context.getString(R.string.auto_update_key), false);
        if (isAutoRefreshEnabled) {
            AppWidgetManager widgetManager = AppWidgetManager.getInstance(context);
            int[] widgetIds = widgetManager.getAppWidgetIds(new ComponentName(context, SimpleWidget.class));
            boolean areWidgetsPlaced = widgetIds.length > 0;
            if (areWidgetsPlaced) {
                for (int widgetId : widgetIds)
                    new WidgetRefreshThread(context, widgetId, 0).start();
                // Give the refresh threads up to 3 seconds before the task returns
                synchronized (lock) {
                    while (true) {
                        try {
                            lock.wait(3000);
                            break;
                        } catch (InterruptedException e) {
                            // An interrupt restarts the full 3-second wait rather than returning
                            // early.
                            e.printStackTrace();
                        }
                    }
                }
            } else cancelWidgetUpdate(this);
        } else cancelWidgetUpdate(this);
    }

    private void checkOuiUpdate() {
        // Defaults to 0, so a first run always passes the 30-day test.
        long lastNotified = prefs.getLong(context.getString(R.string.oui_last_notified_key), 0);
        long now = new GregorianCalendar().getTimeInMillis();
        // Check at most once every 30 days
        if (now - lastNotified > 30L * 24 * 3600 * 1000) {
            HttpURLConnection connection = null;
            BufferedReader reader = null;
            try {
                // A value of -1 here means the local table is empty or unreadable.
                long last = OUIService.getLastRecordId(context);
                URL url = new URL("http://www.vendor-db.example/android/nic_get_update_size.php?id=" + last);
                connection = (HttpURLConnection) url.openConnection();
                connection.setReadTimeout(3000);
                connection.setConnectTimeout(3000);
                connection.setRequestMethod("GET");
                connection.connect();
                if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                    String line;
                    StringBuilder buf = new StringBuilder();
                    while ((line = reader.readLine()) != null)
                        buf.append(line);
                    String jsonString = buf.toString();
                    JSONObject jObj = new JSONObject(jsonString);
                    long count = jObj.getLong("num_records");
                    // A notification is only worth showing when more than 5 new records are
                    // waiting.
                    if (count > 5) showOuiUpdateNotification();
                }
            } catch (IOException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                IOUtils.closeQuietly(reader);
                if (connection != null) connection.disconnect();
            }
        }
    }

    private void showOuiUpdateNotification() {
        NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification;
        Intent intent = new Intent(getApplicationContext(), MainActivity.class);
        intent.setAction(getString(R.string.action_oui_update_available));
        // FLAG_CANCEL_CURRENT replaces any earlier pending intent, so tapping always delivers the
        // current action.
        PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
        // From API 26 a notification without a channel is dropped
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && mNotificationManager != null)
            mNotificationManager.createNotificationChannel(new NotificationChannel("oui_channel", getString(R.string.oui_wifi_database), NotificationManager.IMPORTANCE_DEFAULT));
        notification = new NotificationCompat.Builder(this, "oui_channel")
                .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher))
                .setSmallIcon(R.drawable.ic_stat_oui_alert)
                .setContentIntent(pendingIntent)
                .setAutoCancel(true)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(getString(R.string.oui_device_db_upd_avlbl)))
                .setContentTitle(getString(R.string.oui_wifi_database))
                .setContentText(getString(R.string.oui_device_db_upd_avlbl))
                .setSubText(getString(R.string.oui_touch_to_update)).build();
        if (mNotificationManager != null && notification != null)
            mNotificationManager.notify(1, notification);
        GregorianCalendar calendar = new GregorianCalendar();
        // Recording the time here starts the 30-day gap that checkOuiUpdate tests.
        prefs.edit().putLong(getString(R.string.oui_last_notified_key), calendar.getTimeInMillis()).apply();
    }
}
