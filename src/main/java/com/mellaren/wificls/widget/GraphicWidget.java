/*
 * Keeps every placed graphic widget redrawn by passing widget ids to a GraphicBitmapFactory and
 * starting it. Redraws come from system onUpdate calls, from refresh broadcasts that
 * sendRefreshBroadcasts sends once per placed widget, and from kick broadcasts. Two kicks less
 * than 1000 ms apart launch MainActivity instead, using the static lastKickTime shared by all
 * receiver instances in the process.
 */
package com.mellaren.wificls.widget;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.widget.Toast;

import com.mellaren.wificls.R;
import com.mellaren.wificls.activities.MainActivity;

public class GraphicWidget extends AppWidgetProvider {

    /**
     * Starts at 0, so the first kick always gives a large difference and counts as a single click.
     */
    public static long lastKickTime = 0;

    /**
     * Sends one refresh broadcast per placed widget id, each carrying its id; with no widgets
     * placed nothing is sent.
     */
    public static void sendRefreshBroadcasts(Context context) {
        ComponentName component = new ComponentName(context, GraphicWidget.class);
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        int[] ids = manager.getAppWidgetIds(component);
        for (int id : ids) {
            Intent intent = new Intent(context, GraphicWidget.class);
            intent.setAction(context.getString(R.string.action_widget_refresh));
            intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
            context.sendBroadcast(intent);
        }
    }

    private void startUpdate(Context context, int[] ids) {
        GraphicBitmapFactory async = new GraphicBitmapFactory(context, ids);
        async.start();
    }

    @Override
    public void onEnabled(Context context) {
        Toast toast = Toast.makeText(context, R.string.widget_notice , Toast.LENGTH_LONG);
        // A text toast may have no view (always from targetSdk 30), so only a present one is tinted.
        if (toast.getView() != null) toast.getView().setBackgroundColor(ContextCompat.getColor(context, R.color.snack_color));
        toast.show();
        super.onEnabled(context);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // A null intent or action is left to the superclass handling.
        if (intent == null) {
            super.onReceive(context, intent);
            return;
        }

        String action = intent.getAction();

        if (action == null) {
            super.onReceive(context, intent);
            return;
        }

        // Custom actions are acted on only when extras exist; a kick or refresh without extras
        // goes to the superclass.
        Bundle extras = intent.getExtras();
        if(extras != null) {
            if (action.equals(context.getString(R.string.action_widget_kick))) {
                long currentTime = System.currentTimeMillis();
                long diffTime = currentTime - lastKickTime;
                // Example: a kick at 5000 ms after one recorded at 4400 ms gives 600 < 1000, so
                // MainActivity is opened. lastKickTime is not updated here, so later kicks stay
                // measured from the last single click.
                if (diffTime < 1000) { // double click
                    Intent launchIntent = new Intent(context, MainActivity.class);
                    // Needed because the activity is started from a non-activity context.
                    launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    try {
                        context.getApplicationContext().startActivity(launchIntent);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    // Only a single click records the time that the next kick is measured from.
                    lastKickTime = currentTime;
                    // single click
                    int appWidgetId = 0;
                    // A missing widget id leaves the default 0.
                    appWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
                    startUpdate(context, new int[] {appWidgetId});
                }
            } else if (action.equals(context.getString(R.string.action_widget_refresh))) {
                int appWidgetId = 0;
                appWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
                startUpdate(context, new int[] {appWidgetId});
            } else {
                // Other actions, including the system widget broadcasts, go to AppWidgetProvider,
                // which dispatches them to onUpdate or onEnabled.
                super.onReceive(context, intent);
            }
        } else {
            super.onReceive(context, intent);
        }
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // All ids from the system are passed to one GraphicBitmapFactory.
        startUpdate(context, appWidgetIds);
    }
}
