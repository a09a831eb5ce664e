/*
 * Handles taps and system updates for the oval home-screen widget by starting a
 * WidgetRefreshThread with the constant 1 for the affected widget id. A kick broadcast refreshes
 * the widget, and a second kick within 500 ms opens its config screen instead. The static
 * lastKickTime is the state that links the two kicks. Other code can force a refresh through the
 * shared updater.
 */
package com.mellaren.wificls.widget;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.mellaren.wificls.R;
import com.mellaren.wificls.activities.MainActivity;
import com.mellaren.wificls.WifiUtils;

public final class OvalWidget extends AppWidgetProvider {

    /**
     * Static, so one timestamp serves every oval widget in the process. It starts at 0, so the
     * first kick always refreshes.
     */
    private static long lastKickTime;
    public static final Updater updater = new Updater();

    @Override
    public void onEnabled(Context context) {
        // Called when the first oval widget is placed; tries to start the auto-update service and
        // logs widget counts.
        WidgetService.Companion.startAutoUpdateIfEnabled(context);
        WifiUtils.INSTANCE.logWidgetCounts(context);
        super.onEnabled(context);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent != null ? intent.getAction() : null;
        Bundle extras = intent != null ? intent.getExtras() : null;
        // Only kick broadcasts that carry extras are handled here. Everything else goes to super,
        // which routes standard widget broadcasts to onUpdate and onEnabled.
        if (action != null && extras != null && action.equals(context.getString(R.string.action_widget_kick))) {
            // A missing id becomes INVALID_APPWIDGET_ID and is still passed on.
            int appWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
            long thisTime = System.currentTimeMillis();
            WidgetRefreshThread worker;
            // When this returns true, the kick is dropped with no refresh and no config screen.
            if (WifiUtils.INSTANCE.autoStartWidgets(context)) {
                return;
            }
            // A second tap within 500 ms opens the widget settings
            if (thisTime - lastKickTime < 500) {
                Intent gIntent = new Intent(context, MainActivity.class);
                gIntent.setAction(context.getString(R.string.action_oval_widget_config));
                gIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
                gIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                try {
                    // The receiver context is not an activity, so the activity needs
                    // FLAG_ACTIVITY_NEW_TASK.
                    context.getApplicationContext().startActivity(gIntent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return;
            }
            // Only refreshing kicks update the stamp. With taps at 1000, 1300 and 1400 ms, the
            // last two both open the config screen, because each is compared with 1000.
            lastKickTime = thisTime;
            worker = new WidgetRefreshThread(context, appWidgetId, 1);
            worker.start();
            return;
        }
        super.onReceive(context, intent);
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        WidgetRefreshThread worker;
        // Each id gets its own thread; an empty array starts none.
        for (int appWidgetId : appWidgetIds) {
            worker = new WidgetRefreshThread(context, appWidgetId, 1);
            worker.start();
        }
    }

    public static final class Updater {
        private Updater() {
        }

        public final void startUpdate(Context context, int appWidgetId) {
            WidgetRefreshThread worker = new WidgetRefreshThread(context, appWidgetId, 1);
            worker.start();
        }

    }

}
