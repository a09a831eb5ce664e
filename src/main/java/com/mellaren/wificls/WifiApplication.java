/*
 * Lazily creates one analytics tracker per TrackerType and sends events and screen views through
 * it, skipping them when the user has opted out. Creating a tracker also installs an exception
 * reporter as the default uncaught exception handler and loads the opt-out preference into the
 * static optedOut flag. sendEvent and sendScreenView call getTracker first, so the flag is loaded
 * before they read it.
 */
package com.mellaren.wificls;

import android.app.Application;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.android.gms.analytics.ExceptionReporter;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.ArrayList;
import java.util.HashMap;

/** Initiates the GA tracker and also defines methods to send view and events data to GA
 */
public class WifiApplication extends Application {
	public static Boolean optedOut = false;
	
	HashMap<TrackerType, Tracker> trackers = new HashMap<TrackerType, Tracker>();
	
	/**
	 * Synchronized so two concurrent first calls cannot each create a tracker for the same type.
	 */
	synchronized public Tracker getTracker(TrackerType trackerId) {
		if (!trackers.containsKey(trackerId)) {
			GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
			Tracker tracker = analytics.newTracker("UA-00000000-0");
			tracker.enableAdvertisingIdCollection(true);
			trackers.put(trackerId, tracker);
			
			ArrayList<String> packages = new ArrayList<String> ();
			packages.add("com.mellaren.wificls");
			// The reporter wraps the current default handler, so each newly created tracker type
			// chains another reporter onto the previous one.
			ExceptionReporter reporter = new ExceptionReporter(tracker,Thread.getDefaultUncaughtExceptionHandler(),this);
			reporter.setExceptionParser(new com.mellaren.wificls.AppExceptionParser(this, packages));
			Thread.setDefaultUncaughtExceptionHandler(reporter);

			SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        	String key = getString(R.string.optoutpref_key);
			// Read only when a tracker is created; later preference changes reach sendEvent and
			// sendScreenView only if optedOut is assigned directly.
			optedOut = pref.getBoolean(key, false);
		}
		return trackers.get(trackerId);
	}
	
	public void sendEvent(boolean force, String category, String event, Long value) {
		Tracker tracker = getTracker(TrackerType.APP_TRACKER);
		// force sends the event even when the user has opted out.
		if (force || !optedOut) {
			if (value == null) tracker.send(new HitBuilders.EventBuilder().setCategory("APP").setAction(category).setLabel(event).build());
			else tracker.send(new HitBuilders.EventBuilder().setCategory("APP").setAction(category).setLabel(event).setValue(value).build());
		}
	}
	
	public void sendScreenView(String screenName) {
		Tracker tracker = getTracker(TrackerType.APP_TRACKER);
		if (!optedOut) {
			tracker.setScreenName(screenName);
			tracker.send(new HitBuilders.ScreenViewBuilder().build());
		}
	}
}
