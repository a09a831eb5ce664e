package com.mellaren.wificls;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v4.content.WakefulBroadcastReceiver;

import java.util.GregorianCalendar;

/** Broadcast receiver that does two things
 * 	1. When app is updated it sets an alarm that then repeats once every 30 days
 * 	2. Checks and updates the OUI database if required and a network is connected
 */
public class OuiReceiver extends WakefulBroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		
		if (intent == null || intent.getAction() == null) return;
		if (intent.getAction().equals(Intent.ACTION_MY_PACKAGE_REPLACED)) scheduleOuiAlarm(context);
		else if (intent.getAction().equals(context.getString(R.string.action_alert_oui))) scheduleOuiUpdate(context);
	}
	
	/** Resets the alarm with an additional interval of 30 days from the current time
	 *  and kicks off the intent service if OUI not updated in the last 28 days
	 * @param context Context
	 */
	private void scheduleOuiUpdate(Context context) {
		Intent intent = new Intent(context.getApplicationContext(), OuiReceiver.class);
		intent.setAction(context.getString(R.string.action_alert_oui));
		// Same action and request code as scheduleOuiAlarm, so this replaces the pending alarm
		// that check looks for.
		PendingIntent pi = PendingIntent.getBroadcast(context.getApplicationContext(), 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		// ELAPSED_REALTIME does not wake the device; a due alarm is delivered when it next wakes.
		am.set(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + AlarmManager.INTERVAL_DAY * 30L, pi);

		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		String key = context.getString(R.string.oui_last_updated_key);
		long lastUpdated = pref.getLong(key, 0);
        long currentTime = new GregorianCalendar().getTimeInMillis();
        // The 28-day limit is under the 30-day alarm period, so every alarm can start a check. A
        // missing key reads as 0, so the first alarm always checks.
        if ((currentTime - lastUpdated) > (AlarmManager.INTERVAL_DAY * 28L)) {
       	 	ConnectivityManager cManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
       	 	NetworkInfo nInfo = cManager.getActiveNetworkInfo();
       	 	if (nInfo != null && nInfo.isConnected()) {
       	 		Intent ouiIntent = new Intent(context, OUIService.class);
       	 	 	ouiIntent.setAction("com.mellaren.wificls.update_action");
       	 	 	// Holds a wake lock until the service calls completeWakefulIntent.
       	 	 	startWakefulService(context, ouiIntent);
       	 	}
        }
	}
	
	/** Sets the alarm 5 seconds from the current time if none is pending
	 * @param context context
	 */
	public static void scheduleOuiAlarm(Context context) {
		Context appContext = context.getApplicationContext(); 
		Intent intent = new Intent(appContext, OuiReceiver.class);
		intent.setAction(appContext.getString(R.string.action_alert_oui));
		// FLAG_NO_CREATE returns null when no matching broadcast is pending, so an existing alarm
		// is kept.
		PendingIntent pi = PendingIntent.getBroadcast(appContext, 0, intent, PendingIntent.FLAG_NO_CREATE);
		if (pi == null) {			
			AlarmManager am = (AlarmManager) appContext.getSystemService(Context.ALARM_SERVICE);
			pi = PendingIntent.getBroadcast(appContext, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
			am.set(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + 5000, pi);
		}
	}
}
