/*
 * Stateless helpers shared through the single INSTANCE. They turn a navigation-drawer item id into
 * either a fragment class name or a tag string, and bring an adapter's own list in line with fresh
 * data while sending per-item change notifications. They also start the widget service when the
 * auto-update preference is on and read the location setting. countWidgets feeds logWidgetCounts,
 * which reports to Analytics how many of each widget type are placed.
 */
package com.mellaren.wificls;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;

import com.mellaren.mylibrary.Analytics;
import com.mellaren.wificls.activities.MainActivity;
import com.mellaren.wificls.channel.ChannelFragment;
import com.mellaren.wificls.discovery.DiscoveryFragment;
import com.mellaren.wificls.discovery.DiscoveryOptionsFragment;
import com.mellaren.wificls.meter.MeterFragment;
import com.mellaren.wificls.widget.OvalWidget;
import com.mellaren.wificls.widget.RectWidget;
import com.mellaren.wificls.widget.RectWidgetConfigFragment;
import com.mellaren.wificls.widget.SimpleWidget;
import com.mellaren.wificls.widget.SimpleWidgetPrefFragment;
import com.mellaren.wificls.widget.WidgetConfigFragment;
import com.mellaren.wificls.widget.WidgetService;
import com.mellaren.wificls.wifiinfo.WifiInfoFragment;

import java.util.List;
import java.util.ListIterator;

import kotlin.Triple;

public final class WifiUtils {
    public static final WifiUtils INSTANCE = new WifiUtils();

    private WifiUtils() {}

    /**
     * Counts placed widgets for each of the three providers and returns them as (simple, rect,
     * oval); a null id array from the manager counts as zero.
     */
    private final Triple<Integer, Integer, Integer> countWidgets(Context context) {
        int simpleCount;
        int rectCount;
        int ovalCount;
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        int[] ids = manager.getAppWidgetIds(new ComponentName(context, SimpleWidget.class));
        int count;
        if(ids != null) {
            count = ids.length;
        } else {
            count = 0;
        }
        simpleCount = count;
        ids = manager.getAppWidgetIds(new ComponentName(context, RectWidget.class));
        if(ids != null) {
            count = ids.length;
        } else {
            count = 0;
        }
        rectCount = count;
        ids = manager.getAppWidgetIds(new ComponentName(context, OvalWidget.class));
        if(ids != null) {
            count = ids.length;
        } else {
            count = 0;
        }
        ovalCount = count;
        return new Triple<>(simpleCount, rectCount, ovalCount);
    }

    /**
     * Gives the fragment class to load for a drawer item. Ids that keyFor knows but that have no
     * case here, such as R.id.leave_rating or R.id.share_app, and any unknown id give null, so
     * callers must check for it.
     */
    public final String classNameFor(int id) {
        String name;
        switch(id) {
            case R.id.channels:
                name = ChannelFragment.class.getName();
                break;
            case R.id.devices:
                name = DiscoveryFragment.class.getName();
                break;
            case R.id.discovery_options:
                name = DiscoveryOptionsFragment.class.getName();
                break;
            case R.id.meter:
                name = MeterFragment.class.getName();
                break;
            case R.id.oval_widget:
                name = WidgetConfigFragment.class.getName();
                break;
            case R.id.rect_widget:
                name = RectWidgetConfigFragment.class.getName();
                break;
            case R.id.simple_widget:
                name = SimpleWidgetPrefFragment.class.getName();
                break;
            case R.id.wifi_info:
                name = WifiInfoFragment.class.getName();
                break;
            default:
                name = null;
        }

        return name;
    }

    // Brings destList in line with srcList in place, notifying the adapter of each change.
    public final <T extends ListEntry> void syncList(List<? extends T> srcList, List<T> destList, RecyclerView.Adapter<?> adapter) {
        int size = srcList.size();
        int index;
        int newIndex;
        ListEntry entry;
        // An empty source clears the destination with a single full refresh instead of one removal
        // per item.
        if(size == 0) {
            destList.clear();
            adapter.notifyDataSetChanged();
        } else {
            // The iterator walks destList in step with the source index. After each add it sits
            // just past the new element, so previousIndex() is that element's position.
            ListIterator<T> iterator = destList.listIterator();
            index = 0;

            // In effect the outer loop runs twice: once through the source and the trim, then back
            // into the do block only to find index >= size and return.
            while(true) {
                do {
                    if(index >= size) {
                        return;
                    }

                    T newEntry = srcList.get(index);
                    if(iterator.hasNext()) {
                        entry = iterator.next();
                    } else {
                        entry = null;
                    }

                    // The destination is shorter than the source, so the item is appended and
                    // reported as an insertion.
                    if(entry == null) {
                        iterator.add(newEntry);
                        adapter.notifyItemInserted(iterator.previousIndex());
                    } else {
                        // The key at this position matches, so the old item is replaced in place
                        // and reported as a change.
                        if(entry.getKey() == newEntry.getKey()) {
                            iterator.remove();
                            iterator.add(newEntry);
                            adapter.notifyItemChanged(iterator.previousIndex());
                        } else {
                            // When the keys differ, the item is swapped out and reported as a
                            // removal and then an insertion at the same position. For example,
                            // dest [A key 0] and src [B key 1] give notifyItemRemoved(0) then
                            // notifyItemInserted(0).
                            iterator.remove();
                            iterator.add(newEntry);
                            newIndex = iterator.previousIndex();
                            adapter.notifyItemRemoved(newIndex);
                            adapter.notifyItemInserted(iterator.previousIndex());
                        }
                    }
                } while(++index != size);

                // Drop whatever is left over past the end of the source list.
                while(iterator.hasNext()) {
                    // Each leftover is reported at the index it held when it was removed, and
                    // later items shift down after each removal. For example, a dest of 5 and a
                    // src of 3 report notifyItemRemoved(3) twice.
                    newIndex = iterator.nextIndex();
                    iterator.next();
                    iterator.remove();
                    adapter.notifyItemRemoved(newIndex);
                }
            }
        }
    }

    /**
     * Starts WidgetService as a foreground service only when the auto-update preference (default
     * false) is set and the service is not already running. It returns whether a start was
     * requested.
     */
    public final boolean autoStartWidgets(Context ctxt) {
        Context context = ctxt.getApplicationContext();
        boolean autoStart = PreferenceManager.getDefaultSharedPreferences(context).getBoolean(context.getString(R.string.auto_update_key), false);
        if((!autoStart) || WidgetService.Companion.isRunning()) {
            return false;
        } else {
            Context appContext = context.getApplicationContext();
            Intent intent = new Intent(appContext, WidgetService.class);
            // The intent carries the auto-start action string from resources.
            intent.setAction(context.getString(R.string.action_auto_start));
            ContextCompat.startForegroundService(context, intent);
            return true;
        }
    }

    /**
     * Fragment tag for a drawer item's screen. Unlisted ids give "Unknown".
     */
    public final String keyFor(int id) {
        String key;
        switch(id) {
            case R.id.channels:
                key = "channel";
                break;
            case R.id.devices:
                key = "discovery";
                break;
            case R.id.discovery_options:
                key = "discoveryoptions";
                break;
            case R.id.leave_rating:
                key = "leave_rating";
                break;
            case R.id.meter:
                key = "meter";
                break;
            case R.id.more_apps:
                key = "more_apps";
                break;
            case R.id.oval_widget:
                key = "oval";
                break;
            case R.id.privacy:
                key = "privacy";
                break;
            case R.id.rect_widget:
                key = "rect";
                break;
            case R.id.share_app:
                key = "share_app";
                break;
            case R.id.simple_widget:
                key = "simple";
                break;
            case R.id.website:
                key = "website";
                break;
            case R.id.wifi_info:
                key = "wifiinfo";
                break;
            default:
                key = "Unknown";
        }

        return key;
    }

    public final boolean isLocationEnabled(Context context) {
        // Below Android M (API 23), location is taken to be on without checking.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        } else {
            boolean enabled = false;
            int locationMode = 0;

            try {
                locationMode = Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.LOCATION_MODE);
            } catch (Settings.SettingNotFoundException e) {
                e.printStackTrace();
            }

            // Any non-zero LOCATION_MODE counts as enabled. A missing setting leaves the mode at 0
            // and so reads as disabled.
            if(locationMode != 0) {
                enabled = true;
            }

            return enabled;
        }
    }

    /**
     * Logs one Analytics content-select event under "Widget_Types", but only when at least one
     * widget is placed. For example, 2 simple and 1 oval widgets give "Simple 2 Rect 0 Oval 1".
     */
    public final void logWidgetCounts(Context context) {
        Triple<Integer, Integer, Integer> count = countWidgets(context);
        if(!(count.getFirst() == 0 && count.getSecond() == 0 && count.getThird() == 0)) {
            String params = "Simple " + count.getFirst() + " Rect " + count.getSecond() + " Oval " + count.getThird();
            Analytics.instance.logContentSelect(context, "Widget_Types", params);
        }

    }

    /**
     * Drawer toggle tied to the main activity's drawer and toolbar. It adds nothing to
     * ActionBarDrawerToggle beyond narrowing the activity type.
     */
    public static final class NavToggle extends ActionBarDrawerToggle {
        public NavToggle(MainActivity activity, DrawerLayout drawerLayout, Toolbar toolbar, int openRes, int closeRes) {
            super(activity, drawerLayout, toolbar, openRes, closeRes);
        }
    }
}
