/*
 * Opens each widget configuration screen by starting MainActivity with a widget action and an app
 * widget id, after ShadowAppWidgetManager has placed a widget. Native graphics mode lets rendered
 * bitmaps be compared pixel for pixel. Helpers find rows in the fragment held in R.id.main, click
 * a row's ml_pref_layout, and answer dialogs found by fragment tag. Per-widget settings live in
 * the default preferences under a key string followed by the widget id, while the update interval
 * and auto update use single keys. WidgetTest.quiet, settle and until take care of timing.
 */
package com.mellaren.wificls.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;
import com.mellaren.wificls.Device;
import com.mellaren.wificls.R;
import com.mellaren.wificls.activities.MainActivity;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAppWidgetManager;

/** The three widget settings screens, opened through MainActivity's widget intent. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WidgetSettingsTest {
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * Per-widget values are read as the key resource string with the widget id appended, for
     * example simple_units_key + id.
     */
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
    /**
     * Places widgets and hands out their ids, so the screens see a placed widget.
     */
    private final ShadowAppWidgetManager host = shadowOf(AppWidgetManager.getInstance(app));
    private MainActivity activity;

    @Before
    public void connect() throws Exception {
        WidgetTest.quiet(); // no refresh left over from another test class
        // A connection at -65 dBm and 144 Mbps, which the rect preview shows as "-65".
        Device.apply(Device.of("conn.ssid=HomeNet", "conn.rssi=-65", "conn.linkspeed=144"));
        // the startup tips were seen before, so MainActivity handles the widget intent at once
        prefs.edit().putBoolean(app.getString(R.string.ml_startup_info_key), false).commit();
    }

    @After
    public void letRefreshesEnd() throws Exception {
        // Run after every test as well, so refreshes started here do not reach the next test
        // class.
        WidgetTest.quiet();
    }

    /**
     * The action comes from a string resource and the widget id from EXTRA_APPWIDGET_ID; the
     * returned fragment is whichever screen MainActivity chose.
     */
    private Fragment open(int action, int widgetId) throws Exception {
        Intent intent = new Intent(app, MainActivity.class).setAction(app.getString(action))
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        WidgetTest.settle(300);
        return screen();
    }

    /**
     * Looked up afresh on each call, so it follows any fragment change.
     */
    private Fragment screen() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.main);
    }

    private View row(int id) {
        return screen().getView().findViewById(id);
    }

    private String summary(int id) {
        return ((TextView) row(id).findViewById(R.id.ml_pref_summary)).getText().toString();
    }

    private void click(int id) throws Exception {
        row(id).findViewById(R.id.ml_pref_layout).performClick();
        WidgetTest.settle(100);
    }

    private AlertDialog dialog(String tag) {
        // Fails with the tag as message when no dialog fragment is shown under it.
        DialogFragment shown = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
        assertNotNull(tag, shown);
        return (AlertDialog) shown.getDialog();
    }

    private void ok(AlertDialog dialog) throws Exception {
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        WidgetTest.settle(300);
    }

    /**
     * Only checks the list item; the stored value comes from OK reading the checked item.
     */
    private void pick(String tag, int position) throws Exception {
        AlertDialog d = dialog(tag);
        ((ListView) d.findViewById(R.id.list1)).setItemChecked(position, true);
        ok(d);
    }

    private int color(int res) {
        return ContextCompat.getColor(app, res);
    }

    @Test
    public void simpleScreenShowsTheWidgetsSettings() throws Exception {
        int id = host.createWidget(SimpleWidget.class, R.layout.widget_simple_small);
        assertTrue(open(R.string.action_simple_widget_config, id) instanceof SimpleWidgetPrefFragment);
        assertEquals("Widget settings", activity.getSupportActionBar().getTitle().toString());
        assertEquals("Signal level in dBm", summary(R.id.pref_units_view));
        assertEquals("Circle", summary(R.id.pref_bar_type_view));
        assertEquals("5 seconds", summary(R.id.pref_update_interval_view));
        ImageView preview = row(R.id.simple_view).findViewById(R.id.widget_image);
        // The preview must already hold an image before any row is changed.
        assertNotNull(preview.getDrawable());
    }

    @Test
    public void rectScreenShowsTheWidgetsSettings() throws Exception {
        int id = host.createWidget(RectWidget.class, R.layout.widget_rectangular_medium);
        assertTrue(open(R.string.action_rect_widget_config, id) instanceof RectWidgetConfigFragment);
        assertEquals("Widget settings", activity.getSupportActionBar().getTitle().toString());
        assertEquals("Signal level in dBm", summary(R.id.pref_units_view));
        assertEquals("Medium", summary(R.id.pref_size_view));
        FrameLayout holder = (FrameLayout) row(R.id.widget_holder);
        assertEquals("-65", ((TextView) holder.getChildAt(0).findViewById(R.id.signal_values)).getText().toString());
    }

    @Test
    public void ovalScreenShowsTheWidgetsSettings() throws Exception {
        int id = host.createWidget(OvalWidget.class, R.layout.widget_oval);
        assertTrue(open(R.string.action_oval_widget_config, id) instanceof WidgetConfigFragment);
        assertEquals("Widget settings", activity.getSupportActionBar().getTitle().toString());
        assertEquals(app.getString(R.string.aut_upd_sum2), summary(R.id.pref_auto_update_view));
        assertEquals("5 seconds", summary(R.id.pref_update_interval_view));
    }

    @Test
    public void aWidgetNoLongerPlacedLeavesForTheMeter() throws Exception {
        // Id 42 was never created, so instead of a settings screen the activity shows the fragment
        // tagged "meter".
        Fragment shown = open(R.string.action_simple_widget_config, 42);
        assertEquals("meter", shown.getTag());
    }

    @Test
    public void simpleRowsStoreUnderThisWidgetsKeysAndRedrawIt() throws Exception {
        // A second widget of the same kind, created first, so the test can check that its keys
        // stay unset.
        int other = host.createWidget(SimpleWidget.class, R.layout.widget_simple_small);
        int id = host.createWidget(SimpleWidget.class, R.layout.widget_simple_small);
        open(R.string.action_simple_widget_config, id);
        click(R.id.pref_units_view);
        // List position 1 stores "percent" for this widget.
        pick("ListPreferenceDlgFragment", 1);
        // The bar type row toggles on a click with no dialog, storing true.
        click(R.id.pref_bar_type_view);

        assertEquals("percent", prefs.getString(app.getString(R.string.simple_units_key) + id, null));
        assertTrue(prefs.getBoolean(app.getString(R.string.simple_bar_type) + id, false));
        assertFalse(prefs.contains(app.getString(R.string.simple_units_key) + other));
        assertEquals("Signal level in percent", summary(R.id.pref_units_view));
        assertEquals("Bars", summary(R.id.pref_bar_type_view));
        // The reference bitmap shows 50 with the text "50", which is what -65 dBm gives in
        // percent.
        Bitmap bars = SimpleView.Renderer.renderBitmap(app, color(R.color.ml_color_15), color(R.color.def_widget_background_color),
                color(R.color.def_widget_active_bar_color), color(R.color.ml_color_8), 50, "50", false, true, true);
        ImageView preview = row(R.id.simple_view).findViewById(R.id.widget_image);
        assertTrue(((BitmapDrawable) preview.getDrawable()).getBitmap().sameAs(bars));
        ImageView placed = host.getViewFor(id).findViewById(R.id.widget_image);
        // The placed widget is redrawn later than the preview, so the test waits until its bitmap
        // matches.
        WidgetTest.until(() -> ((BitmapDrawable) placed.getDrawable()).getBitmap().sameAs(bars));
        assertTrue(((BitmapDrawable) placed.getDrawable()).getBitmap().sameAs(bars));
    }

    @Test
    public void rectSizeAndColourRowsStoreForThisWidget() throws Exception {
        int id = host.createWidget(RectWidget.class, R.layout.widget_rectangular_medium);
        open(R.string.action_rect_widget_config, id);
        click(R.id.pref_size_view);
        // Position 0 stores size 0, which is shown as "Small".
        pick("ListPreferenceDlgFragment", 0);
        click(R.id.pref_bkg_color_view);
        AlertDialog picker = dialog("ColorPrefDlgFragment");
        // The hex field starts with the default background colour; toHexString prints it without a
        // leading 0x.
        assertEquals(Integer.toHexString(color(R.color.def_widget_background_color)),
                ((EditText) picker.findViewById(R.id.hexcode)).getText().toString());
        ((EditText) picker.findViewById(R.id.hexcode)).setText("ff112233");
        ok(picker);

        assertEquals(0, prefs.getInt(app.getString(R.string.pref_rect_size_key) + id, 1));
        // 0xff112233 has its top bit set, so it is stored as a negative int.
        assertEquals(0xff112233, prefs.getInt(app.getString(R.string.rect_background_color) + id, 0));
        assertEquals("Small", summary(R.id.pref_size_view));
        View preview = ((FrameLayout) row(R.id.widget_holder)).getChildAt(0);
        Bitmap background = ((BitmapDrawable) ((ImageView) preview.findViewById(R.id.background)).getDrawable()).getBitmap();
        // The preview's width is the small dimension cut to an int, which shows the new size
        // reached the preview.
        assertEquals((int) app.getResources().getDimension(R.dimen.widget_rect_width_small), background.getWidth());
        // A pixel just inside the corner carries the chosen colour.
        assertEquals(0xff112233, background.getPixel(1, 1));
    }

    @Test
    public void autoUpdateRowRunsTheServiceAndEnablesTheIntervalPicker() throws Exception {
        int id = host.createWidget(OvalWidget.class, R.layout.widget_oval);
        open(R.string.action_oval_widget_config, id);
        // The interval row stays disabled while auto update is off.
        assertFalse(row(R.id.pref_update_interval_view).findViewById(R.id.ml_pref_layout).isEnabled());
        click(R.id.pref_auto_update_view);
        assertTrue(prefs.getBoolean(app.getString(R.string.auto_update_key), false));
        // Turning auto update on starts a service with the action_auto_start action.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(app.getString(R.string.action_auto_start), started.getAction());
        assertTrue(row(R.id.pref_update_interval_view).findViewById(R.id.ml_pref_layout).isEnabled());

        click(R.id.pref_update_interval_view);
        AlertDialog d = dialog("NumberPrefDlgFragment");
        NumberPicker picker = d.findViewById(R.id.numpick1);
        // The picker allows 1 to 300 seconds and starts at the default of 5.
        assertEquals(1, picker.getMinValue());
        assertEquals(300, picker.getMaxValue());
        assertEquals(5, picker.getValue());
        picker.setValue(12);
        ok(d);
        // The interval is one global key without a widget id.
        assertEquals(12, prefs.getInt(app.getString(R.string.auto_update_interval), 0));
        assertEquals("12 seconds", summary(R.id.pref_update_interval_view));

        // Turning auto update off again stops WidgetService.
        click(R.id.pref_auto_update_view);
        assertFalse(prefs.getBoolean(app.getString(R.string.auto_update_key), true));
        assertEquals(WidgetService.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void defaultSettingsRestoreTheDefaults() throws Exception {
        int id = host.createWidget(RectWidget.class, R.layout.widget_rectangular_medium);
        // Non-default values are seeded before opening: percent, size 2, a green progress colour
        // and a 30 second interval.
        prefs.edit().putString(app.getString(R.string.rect_units_key) + id, "percent")
                .putInt(app.getString(R.string.pref_rect_size_key) + id, 2)
                .putInt(app.getString(R.string.rect_progress_color) + id, 0xff00ff00)
                .putInt(app.getString(R.string.auto_update_interval), 30).commit();
        open(R.string.action_rect_widget_config, id);
        assertEquals("Large", summary(R.id.pref_size_view));
        // The default_settings menu item resets every value seeded above, the global interval
        // included.
        shadowOf(activity).clickMenuItem(R.id.default_settings);
        WidgetTest.settle(300);

        assertEquals("dBm", prefs.getString(app.getString(R.string.rect_units_key) + id, null));
        assertEquals(1, prefs.getInt(app.getString(R.string.pref_rect_size_key) + id, -1));
        assertEquals(color(R.color.def_widget_progress_color), prefs.getInt(app.getString(R.string.rect_progress_color) + id, 0));
        assertEquals(5, prefs.getInt(app.getString(R.string.auto_update_interval), 0));
        // Both summaries follow the reset without the screen being reopened.
        assertEquals("Medium", summary(R.id.pref_size_view));
        assertEquals("Signal level in dBm", summary(R.id.pref_units_view));
    }
}
