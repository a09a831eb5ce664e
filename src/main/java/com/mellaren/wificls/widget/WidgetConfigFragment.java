/*
 * Lets the user set the auto-update switch and the update interval for an oval widget, stored in
 * default SharedPreferences. The widget id comes from saved state or the fragment arguments. In
 * onResume the fragment leaves for the meter screen if that id is no longer an oval widget.
 * Otherwise it listens for preference changes until onPause. Each change starts or stops
 * WidgetService, then refreshPrefs updates the summaries and triggers an oval widget refresh.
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
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.mellaren.mylibrary.preferences.CheckPrefView;
import com.mellaren.mylibrary.preferences.NumberPrefView;
import com.mellaren.wificls.R;
import com.mellaren.wificls.activities.MainActivity;

public final class WidgetConfigFragment extends Fragment implements SharedPreferences.OnSharedPreferenceChangeListener {

    private CheckPrefView autoUpdateView;
    private NumberPrefView intervalView;
    /**
     * Left at 0 if neither saved state nor arguments supply it; otherwise defaults to
     * INVALID_APPWIDGET_ID when the key is missing.
     */
    private int widgetId;
    private SharedPreferences prefs;

    /**
     * Binds both views to the activity context. Does nothing when the fragment is detached.
     */
    private final void initPrefViews() {
        Context context = getActivity();
        if (context != null) {
            intervalView.bind(context);
            autoUpdateView.setPrefKey(getString(R.string.auto_update_key)).bind(context);
        }
    }

    /**
     * Rebuilds the summaries from stored values, enables the interval view only when auto-update
     * is on, and refreshes the oval widget.
     */
    private final void refreshPrefs() {
        Context context = getActivity();
        if (context != null) {
            String autoUpdatePref = getString(R.string.auto_update_key);
            String autoUpdateSummary;
            boolean autoUpdate;
            autoUpdateView.bind(context);
            autoUpdate = prefs.getBoolean(autoUpdatePref, false);
            autoUpdateSummary = (autoUpdate) ? context.getString(R.string.aut_upd_sum1) : context.getString(R.string.aut_upd_sum2);
            autoUpdateView.setPref_summary(autoUpdateSummary);
            intervalView.setEnabled(autoUpdate);
            String intervalPref = getString(R.string.auto_update_interval);
            // Defaults to 5 when unset, giving a summary of "5 seconds".
            int interval = prefs.getInt(intervalPref, 5);
            intervalView.setPref_summary(String.valueOf(interval) + " seconds");
            // Always uses the oval widget updater, whatever kind of widget widgetId belongs to.
            OvalWidget.updater.startUpdate(context, widgetId);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Both pref views must exist in this layout; later methods use them without null checks.
        View view = inflater.inflate(R.layout.pref_oval_view, container, false);
        autoUpdateView = view.findViewById(R.id.pref_auto_update_view);
        intervalView = view.findViewById(R.id.pref_update_interval_view);
        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this call, onCreateOptionsMenu is never invoked and the default-settings item
        // never appears.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        if (inflater != null){
            inflater.inflate(R.menu.widget_options_menu, menu);
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // A null item gives a null id, which skips straight to super.
        Integer id = item != null ? item.getItemId() : null;
        if (id != null && id == R.id.default_settings) {
            if (getContext() != null) {
                // Resets to auto-update off and a 5 second interval. If the listener is
                // registered, each changed key then triggers onSharedPreferenceChanged.
                prefs.edit()
                        .putBoolean(getString(R.string.auto_update_key), false)
                        .putInt(getString(R.string.auto_update_interval), 5)
                        .apply();
                initPrefViews();
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        FragmentActivity context;
        super.onActivityCreated(savedInstanceState);
        // Must be set before initPrefViews and before onResume, which both read prefs.
        prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // Saved state wins over arguments, so the id survives recreation even if the arguments
        // differ.
        if (savedInstanceState != null) {
            widgetId = (savedInstanceState).getInt(getString(R.string.widget_id_key),
                    AppWidgetManager.INVALID_APPWIDGET_ID);
        } else if (getArguments() != null) {
            widgetId = (getArguments()).getInt(getString(R.string.widget_id_key),
                    AppWidgetManager.INVALID_APPWIDGET_ID);
        }
        initPrefViews();
        context = getActivity();
        if (context instanceof MainActivity) {
            ActionBar ab = ((MainActivity) context).getSupportActionBar();
            if (ab != null) {
                ab.setTitle(R.string.wid_opt);
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putInt(getString(R.string.widget_id_key), widgetId);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onResume() {
        super.onResume();
        AppWidgetManager awm = AppWidgetManager.getInstance(getContext());
        // Checks only oval widget ids, so an id from another widget kind counts as gone.
        int[] ids = awm.getAppWidgetIds(new ComponentName(getContext(), OvalWidget.class));
        boolean idExist = false;
        if ((ids != null) && (!(ids.length == 0))) {
            for (int i : ids) {
                if (i == widgetId) {
                    idExist = true;
                    break;
                }
            }
        }
        // The widget no longer exists, so go back to the meter screen
        if (!idExist) {
            Context context = getActivity();
            MainActivity activity;
            activity = (context instanceof MainActivity) ? (MainActivity)context : null;
            if (activity != null) {
                activity.showScreen(R.id.meter, -1);
            }
            return;
        }
        // Registered here and removed in onPause, so changes are handled only while the fragment
        // is resumed.
        prefs.registerOnSharedPreferenceChangeListener(this);
        refreshPrefs();
    }

    @Override
    public void onPause() {
        super.onPause();
        prefs.unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences shp, String key) {
        // Guards against callbacks that arrive after the fragment is detached, where getString
        // would fail.
        if (!isAdded()) {
            return;
        }
        boolean autoUpdate;
        Context context = getActivity();
        MainActivity activity;
        Intent intent;
        activity = (context instanceof MainActivity) ? (MainActivity)context : null;
        if (activity != null) {
            autoUpdate = prefs.getBoolean(getString(R.string.auto_update_key), false);
            intent = new Intent((activity).getApplicationContext(), WidgetService.class);
            // Turning the switch on starts the service in the foreground with the auto-start
            // action; turning it off stops it.
            if (getString(R.string.auto_update_key).equals(key)) {
                if (autoUpdate) {
                    intent.setAction(getString(R.string.action_auto_start));
                    ContextCompat.startForegroundService(activity, intent);
                } else {
                    activity.stopService(intent);
                }
            } else if (getString(R.string.auto_update_interval).equals(key) && (autoUpdate)) {
                intent.setAction(getString(R.string.action_auto_start));
                ContextCompat.startForegroundService(activity, intent);
            }
            // Runs after every preference change while attached to MainActivity, so summaries stay
            // current and the widget is refreshed.
            refreshPrefs();
        }
    }

}
