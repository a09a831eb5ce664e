/*
 * Shows and edits the settings of one home-screen widget instance. Each preference view is bound
 * to a SharedPreferences key: most keys get the widget id appended, so each widget keeps its own
 * values, while the auto-update and interval keys are shared by all widgets. onActivityCreated
 * reads the widget id and binds the views, and onResume checks that the widget still exists before
 * it registers for preference changes and redraws summaries and the preview. Each change can start
 * or stop WidgetService and refreshes the summaries, and the options menu writes default values
 * back.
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
import com.mellaren.mylibrary.preferences.ColorPrefView;
import com.mellaren.mylibrary.preferences.NumberPrefView;
import com.mellaren.mylibrary.preferences.StrListPrefView;
import com.mellaren.wificls.R;
import com.mellaren.wificls.activities.MainActivity;

public final class SimpleWidgetPrefFragment extends Fragment implements SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Assigned in onActivityCreated, which the lifecycle runs before onResume, onPause and menu
     * handling use it.
     */
    private SharedPreferences prefs;
    private SimpleView simpleView;
    /**
     * Stays 0 unless saved state or arguments supply an id; its decimal text is appended to the
     * per-widget keys.
     */
    private int widgetId;
    private CheckPrefView pref_auto_update_view, pref_bar_type_view;
    private NumberPrefView pref_update_interval_view;
    private StrListPrefView pref_units_view;

    // Widget specific preferences are keyed by the widget id
    private void updatePrefViews() {
        // getActivity is null when the fragment is detached, and then no view is rebound.
        FragmentActivity con = getActivity();
        if (con != null) {
            // The interval view is bound with whatever key it already holds.
            pref_update_interval_view.bind(con);
            // No widget id suffix here, so the auto-update switch is shared by every widget.
            pref_auto_update_view
                    .setPrefKey(getString(R.string.auto_update_key))
                    .bind(con);
            pref_bar_type_view
                    .setPrefKey(getString(R.string.simple_bar_type) + widgetId)
                    .bind(con);
            pref_units_view
                    .setPrefKey(getString(R.string.simple_units_key) + widgetId)
                    .bind(con);
            // The color views are found in the root view rather than kept in fields; a missing
            // view or one of another type gives null and is skipped. With widgetId 42 each key is
            // its resource string followed by "42".
            ColorPrefView cpv;
            View root = getView();
            View found = root != null ? root.findViewById(R.id.pref_active_bar_color_view) : null;
            cpv = found instanceof ColorPrefView ? (ColorPrefView) found : null;
            if (cpv != null) {
                ColorPrefView pcpv = cpv.setPrefKey(getString(R.string.simple_active_bar_color) + widgetId);
                if (pcpv != null) pcpv.init(con);
            }
            root = getView();
            found = root != null ? root.findViewById(R.id.pref_inactive_bar_color_view) : null;
            cpv = found instanceof ColorPrefView ? (ColorPrefView) found : null;
            if (cpv != null) {
                ColorPrefView pcpv = cpv.setPrefKey(getString(R.string.simple_inactive_bar_color) + widgetId);
                if (pcpv != null) pcpv.init(con);
            }
            root = getView();
            found = root != null ? root.findViewById(R.id.pref_bkg_color_view) : null;
            cpv = found instanceof ColorPrefView ? (ColorPrefView) found : null;
            if (cpv != null) {
                ColorPrefView pcpv = cpv.setPrefKey(getString(R.string.simple_background_color) + widgetId);
                if (pcpv != null) pcpv.init(con);
            }
            root = getView();
            found = root != null ? root.findViewById(R.id.pref_txt_primary_color_view) : null;
            cpv = found instanceof ColorPrefView ? (ColorPrefView) found : null;
            if (cpv != null) {
                ColorPrefView pcpv = cpv.setPrefKey(getString(R.string.simple_primary_color) + widgetId);
                if (pcpv != null) pcpv.init(con);
            }
        }
    }

    /**
     * Reads the current values back from prefs into the summaries, then redraws the preview and
     * refreshes the widget; it runs from onResume and after every preference change.
     */
    private void updateSummaries() {
        FragmentActivity con = getActivity();
        if (con != null) {
            // Calculate units summary
            String key = getString(R.string.simple_units_key) + widgetId;
            // A missing value counts as "dBm"; any stored value other than "dBm" shows the percent
            // summary.
            String unit = prefs.getString(key, "dBm");
            int res = "dBm".equals(unit) ? R.string.lev_in_dbm : R.string.lev_in_per;
            pref_units_view.setPref_summary(getString(res));

            // Auto update
            pref_auto_update_view.bind(con);
            String auto_key = getString(R.string.auto_update_key);
            boolean bVar = prefs.getBoolean(auto_key, false);
            pref_auto_update_view.setPref_summary(con.getString(bVar ? R.string.aut_upd_sum1 : R.string.aut_upd_sum2));
            // The interval can only be edited while auto update is on.
            pref_update_interval_view.setEnabled(bVar);

            // Bar or circle type
            pref_bar_type_view.bind(con);
            key = getString(R.string.simple_bar_type) + widgetId;
            bVar = prefs.getBoolean(key, false);
            pref_bar_type_view.setPref_summary(con.getString(bVar ? R.string.bar_type : R.string.circle_type));

            // Widget Update Interval
            key = getString(R.string.auto_update_interval);
            // Defaults to 5, which shows as "5 seconds".
            int v = prefs.getInt(key, 5);
            pref_update_interval_view.setPref_summary("" + v + " seconds");

            // Refresh Simple Widget
            simpleView.updateWidget(widgetId);
            SimpleWidget.updater.startUpdate(con, widgetId);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager attaches the returned view itself.
        View view = inflater.inflate(R.layout.pref_simple_view, container, false);
        pref_auto_update_view = view.findViewById(R.id.pref_auto_update_view);
        pref_bar_type_view = view.findViewById(R.id.pref_bar_type_view);
        pref_update_interval_view = view.findViewById(R.id.pref_update_interval_view);
        pref_units_view = view.findViewById(R.id.pref_units_view);
        simpleView = view.findViewById(R.id.simple_view);
        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this call onCreateOptionsMenu is never invoked for this fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater mi) {
        if (mi != null) mi.inflate(R.menu.widget_options_menu, menu);
        super.onCreateOptionsMenu(menu, mi);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Boxing to Integer lets a null item fall through to the superclass.
        Integer id = item != null ? item.getItemId() : null;
        if (id == null || id != R.id.default_settings) {
             return super.onOptionsItemSelected(item);
        } else {
            Context con = getContext();
            if (con != null) {
                // These values match the defaults that updateSummaries assumes when a key is
                // missing: "dBm", false, false and 5, plus the color resources. While the fragment
                // is resumed, the registered listener is told of each changed key.
                prefs.edit()
                        .putString(getString(R.string.simple_units_key) + widgetId, "dBm")
                        .putBoolean(getString(R.string.auto_update_key), false)
                        .putBoolean(getString(R.string.simple_bar_type) + widgetId, false)
                        .putInt(getString(R.string.auto_update_interval), 5)
                        .putInt(getString(R.string.simple_active_bar_color) + widgetId, ContextCompat.getColor(con, R.color.def_widget_active_bar_color))
                        .putInt(getString(R.string.simple_inactive_bar_color) + widgetId, ContextCompat.getColor(con, R.color.ml_color_8))
                        .putInt(getString(R.string.simple_background_color) + widgetId, ContextCompat.getColor(con, R.color.def_widget_background_color))
                        .putInt(getString(R.string.simple_primary_color) + widgetId, ContextCompat.getColor(con, R.color.ml_color_15))
                        .apply();
                // Rebinding makes the views pick up the values just written.
                updatePrefViews();
            }
            return true;
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // Saved state wins over arguments, so the id survives recreation; if the key is absent the
        // id is 0.
        if (savedInstanceState != null) widgetId = savedInstanceState.getInt(getString(R.string.widget_id_key), 0);
        else {
            Bundle args = getArguments();
            if (args != null) widgetId = args.getInt(getString(R.string.widget_id_key), 0);
        }
        // Binding must come after widgetId is set, because the keys include it.
        updatePrefViews();
        FragmentActivity i = getActivity();
        MainActivity activity = i instanceof MainActivity ? (MainActivity) i : null;
        if (activity != null) {
            ActionBar aB = activity.getSupportActionBar();
            if (aB != null) aB.setTitle(R.string.wid_opt);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Stored under the same key that onActivityCreated reads back.
        outState.putInt(getString(R.string.widget_id_key), widgetId);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Lists the ids of all placed widgets of the SimpleWidget provider and searches them for
        // this fragment's id.
        AppWidgetManager widgetManager = AppWidgetManager.getInstance(getContext());
        int[] ids = widgetManager.getAppWidgetIds(new ComponentName(getContext(), SimpleWidget.class));
        boolean bFound = false;
        if (ids != null && !(ids.length == 0)) {
            for (int id : ids)
                if (id == widgetId) {
                    bFound = true;
                    break;
                }
        }
        // For example, if the widget was removed from the home screen while this screen was
        // paused, the app shows the meter screen instead.
        if (!bFound) {
            // The widget no longer exists, leave its settings screen
            MainActivity activity;
            FragmentActivity context = getActivity();
            // If the host is not a MainActivity, nothing happens, and the listener is not
            // registered.
            if (context instanceof MainActivity) activity = (MainActivity) context;
            else return;
            if (activity != null) activity.showScreen(R.id.meter, -1);
        } else {
            // Registered only here and removed in onPause, so changes are handled only while the
            // fragment is resumed.
            prefs.registerOnSharedPreferenceChangeListener(this);
            updateSummaries();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        prefs.unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences shp, String key) {
        // getString below needs the fragment to be attached.
        if (!isAdded()) return;

        MainActivity activity = getActivity() instanceof MainActivity ? (MainActivity) getActivity() : null;
        if (activity != null) {
            boolean autoUpdate;

            autoUpdate = prefs.getBoolean(getString(R.string.auto_update_key), false);
            Intent refreshIntent = new Intent(activity.getApplicationContext(), WidgetService.class);
            // Switching auto update on starts the foreground service with the auto-start action,
            // and switching it off stops the service. A new interval restarts the service only
            // while auto update is on.
            if (key.equals(getString(R.string.auto_update_key))) {
                if (autoUpdate) {
                    refreshIntent.setAction(getString(R.string.action_auto_start));
                    ContextCompat.startForegroundService(activity, refreshIntent);
                } else {
                    activity.stopService(refreshIntent);
                }
            } else if (key.equals(getString(R.string.auto_update_interval)) && autoUpdate) {
                refreshIntent.setAction(getString(R.string.action_auto_start));
                ContextCompat.startForegroundService(activity, refreshIntent);
            }
            // Runs for any key, the color keys included.
            updateSummaries();
        }
    }
}
