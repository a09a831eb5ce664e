/*
 * Provides the settings screen for one placed rectangular home-screen widget, storing each setting
 * in the default SharedPreferences under a key that ends with the widget id. onCreateView finds
 * the preference views, onActivityCreated loads the preferences and the widget id and binds each
 * view to its key, and onResume checks that the widget still exists before it listens for changes.
 * Each change starts or stops WidgetService as auto-update requires, then refreshSummaries
 * rewrites the summaries, rebuilds the preview and updates the real widget. The auto-update flag
 * and interval keys carry no id, so every widget shares them.
 */
package com.mellaren.wificls.widget;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.mellaren.mylibrary.preferences.CheckPrefView;
import com.mellaren.mylibrary.preferences.ColorPrefView;
import com.mellaren.mylibrary.preferences.IntListPrefView;
import com.mellaren.mylibrary.preferences.NumberPrefView;
import com.mellaren.mylibrary.preferences.StrListPrefView;
import com.mellaren.wificls.R;
import com.mellaren.wificls.activities.MainActivity;

public final class RectWidgetConfigFragment extends Fragment implements SharedPreferences.OnSharedPreferenceChangeListener {

	/**
	 * Assigned in onActivityCreated, which runs before onResume, onPause and any menu selection
	 * that use it.
	 */
	private SharedPreferences prefs;
	/**
	 * Stays 0 when neither bundle holds the id, and is appended to the per-widget keys, so widget
	 * 12 reads its units from the units key followed by "12".
	 */
	private int               widgetId;

	private StrListPrefView  unitsView;
	private IntListPrefView  sizeView;
	private FrameLayout      widgetHolder;
	private CheckPrefView    autoUpdateView;
	private NumberPrefView   updateIntervalView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflated with attachToRoot false because the fragment manager adds the returned view
		// itself.
		View view = inflater.inflate(R.layout.pref_rect_view, container, false);
		unitsView = view.findViewById(R.id.pref_units_view);
		sizeView = view.findViewById(R.id.pref_size_view);
		widgetHolder = view.findViewById(R.id.widget_holder);
		autoUpdateView = view.findViewById(R.id.pref_auto_update_view);
		updateIntervalView = view.findViewById(R.id.pref_update_interval_view);
		return view;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without this the framework never calls onCreateOptionsMenu, so the reset item would not
		// appear.
		setHasOptionsMenu(true);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		if(null != inflater) inflater.inflate(R.menu.widget_options_menu, menu);
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Returns true even when there is no context and nothing was reset, so the item is still
		// consumed.
		if(null != item && item.getItemId() == R.id.default_settings) {
			Context context = getContext();
			if(null != context) {
				// Reset this widget's preferences to their defaults
				SharedPreferences.Editor ed = prefs.edit();
				// The listener is registered while the fragment is resumed, so applying these
				// values fires onSharedPreferenceChanged for the changed keys. Auto-update becomes
				// false, which stops the service for all widgets. The interval is also reset to 5.
				ed.putBoolean(getString(R.string.auto_update_key), false)
						.putInt(getString(R.string.auto_update_interval), 5)
						.putString(getString(R.string.rect_units_key) + widgetId, "dBm")
						.putInt(getString(R.string.pref_rect_size_key) + widgetId, 1)
						.putInt(getString(R.string.rect_progress_color) + widgetId, ContextCompat.getColor(context, R.color.def_widget_progress_color))
						.putInt(getString(R.string.rect_background_color) + widgetId, ContextCompat.getColor(context, R.color.def_widget_background_color))
						.putInt(getString(R.string.rect_primary_color) + widgetId, ContextCompat.getColor(context, R.color.ml_color_15))
						.putInt(getString(R.string.rect_secondary_color) + widgetId, ContextCompat.getColor(context, R.color.ml_color_10))
						.apply();
				// Rebinds the views so they show the values just written, which apply makes
				// visible in memory at once.
				bindPrefViews();
			}
			return true;
		}
		else return super.onOptionsItemSelected(item);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
		// Saved state wins over the arguments because onSaveInstanceState stores the id under the
		// same key, so the id survives recreation.
		Bundle bundle = (null != savedInstanceState) ? savedInstanceState : getArguments();
		if(null != bundle) widgetId = bundle.getInt(getString(R.string.widget_id_key), 0);
		bindPrefViews();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		outState.putInt(getString(R.string.widget_id_key), widgetId);
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onResume() {
		super.onResume();
		boolean found = false;
		AppWidgetManager widgetManager = AppWidgetManager.getInstance(getContext());
		// Lists the ids of every RectWidget instance placed on the home screen, so a widget
		// deleted while this screen was away is not found.
		int[] widgetIds = widgetManager.getAppWidgetIds(new ComponentName(getContext(), RectWidget.class));
		if(null != widgetIds && widgetIds.length != 0) for(int id : widgetIds) if(id == widgetId) {
				found = true;
				break;
		}
		// The listener is not registered on this path, so the unregister call in onPause has
		// nothing to remove.
		if(!found) {
			// The widget no longer exists, go back to the meter screen
			MainActivity activity = (MainActivity) (getActivity() instanceof MainActivity ? getActivity() : null);
			if(null != activity) activity.showScreen(R.id.meter, -1);
		}
		else {
			prefs.registerOnSharedPreferenceChangeListener(this);
			MainActivity activity = (MainActivity) (getActivity() instanceof MainActivity ? getActivity() : null);
			if(null != activity) {
				ActionBar actionBar = activity.getSupportActionBar();
				if(null != actionBar) actionBar.setTitle(R.string.wid_opt);
			}
			refreshSummaries();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// Balances the registration in onResume so no changes are handled while the fragment is
		// paused.
		prefs.unregisterOnSharedPreferenceChangeListener(this);
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPrefs, String key) {
		// getString and getActivity need an attached fragment, so changes that arrive after detach
		// are dropped.
		if(!isAdded()) return;
		boolean autoUpdate = prefs.getBoolean(getString(R.string.auto_update_key), false);
		MainActivity activity = (MainActivity) (getActivity() instanceof MainActivity ? getActivity() : null);
		if(null != activity) {
			Intent intent = new Intent(activity.getApplicationContext(), WidgetService.class);
			// Switching auto-update on starts the service in the foreground with the auto-start
			// action, and switching it off stops the service.
			if(key.equals(getString(R.string.auto_update_key))) {
				if(autoUpdate) {
					intent.setAction(getString(R.string.action_auto_start));
					ContextCompat.startForegroundService(activity, intent);
				} else activity.stopService(intent);
			} else if(key.equals(getString(R.string.auto_update_interval))) {
				// An interval change re-sends the start action only while auto-update is on, so a
				// stopped service stays stopped.
				if(autoUpdate) {
					intent.setAction(getString(R.string.action_auto_start));
					ContextCompat.startForegroundService(activity, intent);
				}
			}
		}
		// Runs for every key, including the colour keys that have no summary, so the preview
		// always shows the latest colours and size.
		refreshSummaries();
	}

	private void refreshSummaries() {
		FragmentActivity activity = getActivity();
		if(null != activity) {
			String str = getString(R.string.rect_units_key) + widgetId;
			// A missing value counts as "dBm", and any other stored string is shown with the
			// percent summary.
			boolean adBm = "dBm".equals(prefs.getString(str, "dBm"));
			String summary = getString(adBm ? R.string.lev_in_dbm : R.string.lev_in_per);
			unitsView.setPref_summary(summary);
			str = getString(R.string.pref_rect_size_key) + widgetId;
			int size = prefs.getInt(str, 1);
			// 0 maps to small and 1 to medium. Any other value, such as 2 or 7, maps to large.
			summary = (size == 0) ? getString(R.string.small_siz) : (size == 1) ? getString(R.string.med_size) : getString(R.string.lar_size);
			sizeView.setPref_summary(summary);
			// Rebuild the widget preview
			if(widgetHolder.getChildCount() > 0) widgetHolder.removeAllViews();
			RectWidgetView widgetView = new RectWidgetView(activity, size);
			widgetView.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
			widgetHolder.addView(widgetView);
			autoUpdateView.bind(activity);
			str = getString(R.string.auto_update_key);
			boolean autoUpdate = prefs.getBoolean(str, false);
			summary = autoUpdate ? getString(R.string.aut_upd_sum1) : getString(R.string.aut_upd_sum2);
			autoUpdateView.setPref_summary(summary);
			// The interval can be edited only while auto-update is on.
			updateIntervalView.setEnabled(autoUpdate);
			str = getString(R.string.auto_update_interval);
			int interval = prefs.getInt(str, 5);
			// A stored interval of 5 yields the summary "5 seconds".
			summary = String.valueOf(interval) + " seconds";
			updateIntervalView.setPref_summary(summary);
			widgetView.updateWidget(widgetId);
			// Pushes the current settings to the real home-screen widget as well as the preview.
			RectWidget.updater.startUpdate(activity, widgetId);
		}
	}

	private void bindPrefViews() {
		FragmentActivity activity = getActivity();
		if(null != activity) {
			// Unlike the other views, this one gets no key here, so it binds with whatever key it
			// already holds.
			updateIntervalView.bind(activity);
			autoUpdateView.setPrefKey(getString(R.string.auto_update_key)).bind(activity);
			unitsView.setPrefKey(getString(R.string.rect_units_key) + widgetId).bind(activity);
			sizeView.setKey(getString(R.string.pref_rect_size_key) + widgetId).bind(activity);
			// The colour views are not kept in fields, so they are looked up each time. One that
			// is missing or of another type is skipped. Colour views are set up with init rather
			// than bind.
			View found = getView() != null ? getView().findViewById(R.id.pref_progress_color_view) : null;
			ColorPrefView colorPref = found instanceof ColorPrefView ? (ColorPrefView) found : null;
			if(null != colorPref) colorPref.setPrefKey(getString(R.string.rect_progress_color) + widgetId).init(activity);
			found = getView() != null ? getView().findViewById(R.id.pref_bkg_color_view) : null;
			colorPref = found instanceof ColorPrefView ? (ColorPrefView) found : null;
			if(null != colorPref) colorPref.setPrefKey(getString(R.string.rect_background_color) + widgetId).init(activity);
			found = getView() != null ? getView().findViewById(R.id.pref_txt_primary_color_view) : null;
			colorPref = found instanceof ColorPrefView ? (ColorPrefView) found : null;
			if(null != colorPref) colorPref.setPrefKey(getString(R.string.rect_primary_color) + widgetId).init(activity);
			found = getView() != null ? getView().findViewById(R.id.pref_txt_secondary_color_view) : null;
			colorPref = found instanceof ColorPrefView ? (ColorPrefView) found : null;
			if(null != colorPref) colorPref.setPrefKey(getString(R.string.rect_secondary_color) + widgetId).init(activity);
		}
	}
}
