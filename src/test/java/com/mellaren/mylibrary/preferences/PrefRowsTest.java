/*
 * Drives the preference rows of the discovery and rect-widget layouts inside a Robolectric
 * activity, and checks the value each row writes to the default SharedPreferences. Each test
 * inflates both layouts through host() and binds the rows it needs. open() then taps a row and
 * runs the main looper so the row's DialogFragment is added, and returns its dialog. press() taps
 * a dialog button and idles the looper again, so the fragment's result is written before the test
 * reads prefs. setUp builds a new activity, controller and prefs for every test.
 */
package com.mellaren.mylibrary.preferences;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;
import com.mellaren.mylibrary.ColorPickerView;
import com.mellaren.wificls.R;
import java.util.ArrayList;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * The settings rows as the discovery and rect-widget layouts declare them: each shows its XML title, opens its
 * dialog and stores its value under its key in the default SharedPreferences.
 */
@RunWith(RobolectricTestRunner.class)
public class PrefRowsTest {
    /**
     * Kept so a test can recreate the activity while a dialog is open.
     */
    private ActivityController<AppCompatActivity> controller;
    private AppCompatActivity activity;
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        // setup() runs the activity through create, start and resume, so it can show dialog
        // fragments and lay out its views.
        controller = Robolectric.buildActivity(AppCompatActivity.class).setup();
        activity = controller.get();
        // The store every assertion reads from, and the one the rows write to.
        prefs = PreferenceManager.getDefaultSharedPreferences(activity);
    }

    /**
     * Attaching both layouts to one root that is the content view lets their rows be measured and
     * laid out, which the colour picker test needs; each row still needs its own bind or init call
     * before it is tapped.
     */
    private View host() {
        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        activity.getLayoutInflater().inflate(R.layout.pref_discovery_options_view, root);
        activity.getLayoutInflater().inflate(R.layout.pref_rect_view, root);
        activity.setContentView(root);
        return root;
    }

    /**
     * If the row did not add a fragment under this tag, f is null and the test fails here, not at
     * a later assertion.
     */
    private Dialog open(View row, String tag) {
        // The tap goes to ml_pref_layout, the clickable part of every row, not to the row view
        // itself.
        row.findViewById(R.id.ml_pref_layout).performClick();
        // The fragment transaction that the tap starts only runs once the main looper is idled.
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment f = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
        assertTrue(f.getDialog().isShowing());
        return f.getDialog();
    }

    /**
     * The cast assumes the fragment built a support AlertDialog; which is BUTTON_POSITIVE or
     * BUTTON_NEGATIVE.
     */
    private static void press(Dialog d, int which) {
        ((AlertDialog) d).getButton(which).performClick();
        // Idling lets the button's dismiss and write finish before the caller reads prefs.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void eachRowStoresItsValueUnderItsKey() {
        View root = host();
        CheckPrefView ping = root.findViewById(R.id.pref_ping_view);
        IPAddrPrefView ipStart = root.findViewById(R.id.pref_ip_start_view);
        ClickPrefView purge = root.findViewById(R.id.pref_discovery_purge_view);
        StrListPrefView timeout = root.findViewById(R.id.pref_timeout_view);
        IntListPrefView size = root.findViewById(R.id.pref_size_view);
        NumberPrefView interval = root.findViewById(R.id.pref_update_interval_view);
        ColorPrefView progress = root.findViewById(R.id.pref_progress_color_view);
        // Each row type has its own binding call; a row that is not bound is not ready when it is
        // tapped.
        ping.bind(activity);
        ipStart.init(activity);
        purge.bindViews(activity);
        timeout.bind(activity);
        // setKey and setPrefKey return the row, so binding chains on; the key is set before
        // binding, and later values land under "size_7" and "progress_7".
        size.setKey("size_7").bind(activity);
        interval.bind(activity);
        progress.setPrefKey("progress_7").init(activity);
        List<String> clicked = new ArrayList<>();
        // The click row reports its key to this listener; the list records each call in order.
        purge.setMyPrefClickListener(clicked::add);

        assertEquals(activity.getString(R.string.disc_pref_ping_title), text(ping, R.id.ml_pref_title));
        assertEquals(activity.getString(R.string.wid_size), text(size, R.id.ml_pref_title));

        // check row: default false from XML, a tap flips and stores it, then tells its listener
        List<Boolean> heard = new ArrayList<>();
        // The listener reads the preference at callback time, so a result of [true] shows the
        // value was stored before the listener ran.
        ping.setMyPrefClickListener(key -> heard.add(prefs.getBoolean(key, false)));
        assertFalse(((CheckBox) ping.findViewById(R.id.ml_pref_check)).isChecked());
        ping.findViewById(R.id.ml_pref_layout).performClick();
        assertTrue(((CheckBox) ping.findViewById(R.id.ml_pref_check)).isChecked());
        assertTrue(prefs.getBoolean(activity.getString(R.string.scan_pingmethod_key), false));
        assertEquals(List.of(true), heard);

        // IP row: only a four-part address is stored
        String ipKey = activity.getString(R.string.scan_ip_start_key);
        // "192.168.1" has only three parts, so OK stores nothing and the key is still absent
        // (null).
        Dialog d = open(ipStart, "IPAddrPrefDlgFragment");
        ((EditText) d.findViewById(R.id.ml_et_ipaddr)).setText("192.168.1");
        press(d, DialogInterface.BUTTON_POSITIVE);
        assertNull(prefs.getString(ipKey, null));
        d = open(ipStart, "IPAddrPrefDlgFragment");
        ((EditText) d.findViewById(R.id.ml_et_ipaddr)).setText("192.168.1.20");
        press(d, DialogInterface.BUTTON_POSITIVE);
        assertEquals("192.168.1.20", prefs.getString(ipKey, null));

        // click row: reports its key, stores nothing
        purge.findViewById(R.id.ml_pref_layout).performClick();
        assertEquals(activity.getString(R.string.scan_purge_key), clicked.get(0));

        // string list: the value at the chosen position
        d = open(timeout, "ListPreferenceDlgFragment");
        ((ListView) d.findViewById(R.id.list1)).setItemChecked(3, true);
        press(d, DialogInterface.BUTTON_POSITIVE);
        assertEquals("2000", prefs.getString(activity.getString(R.string.scan_timeout_key), null));

        // int list under the key the screen gave
        d = open(size, "ListPreferenceDlgFragment");
        ((ListView) d.findViewById(R.id.list1)).setItemChecked(2, true);
        press(d, DialogInterface.BUTTON_POSITIVE);
        assertEquals(2, prefs.getInt("size_7", -1));

        // number
        d = open(interval, "NumberPrefDlgFragment");
        ((NumberPicker) d.findViewById(R.id.numpick1)).setValue(42);
        press(d, DialogInterface.BUTTON_POSITIVE);
        assertEquals(42, prefs.getInt(activity.getString(R.string.auto_update_interval), -1));

        // colour typed as hex
        d = open(progress, "ColorPrefDlgFragment");
        ((EditText) d.findViewById(R.id.hexcode)).setText("80336699");
        press(d, DialogInterface.BUTTON_POSITIVE);
        assertEquals(0x80336699, prefs.getInt("progress_7", 0));
    }

    /**
     * A stored "500" makes the dialog open at position 1. Checking position 4 changes only the
     * list, so Cancel leaves "500" in place.
     */
    @Test
    public void listDialogOpensOnTheStoredChoiceAndCancelKeepsIt() {
        prefs.edit().putString(activity.getString(R.string.scan_timeout_key), "500").apply();
        StrListPrefView timeout = host().findViewById(R.id.pref_timeout_view);
        timeout.bind(activity);
        Dialog d = open(timeout, "ListPreferenceDlgFragment");
        ListView list = d.findViewById(R.id.list1);
        assertEquals(ListView.CHOICE_MODE_SINGLE, list.getChoiceMode());
        assertEquals(1, list.getCheckedItemPosition());
        list.setItemChecked(4, true);
        assertEquals(4, list.getCheckedItemPosition());
        press(d, DialogInterface.BUTTON_NEGATIVE);
        assertEquals("500", prefs.getString(activity.getString(R.string.scan_timeout_key), null));
        // a rotation with the dialog open: the dialog lets go of its view without a crash
        open(timeout, "ListPreferenceDlgFragment");
        // recreate() destroys and rebuilds the activity while the dialog fragment is showing; the
        // test only checks that the new activity is running, with no crash.
        controller.recreate();
        assertFalse(controller.get().isFinishing());
    }

    /**
     * A stored 1000 is above the row's maximum of 300. The picker shows 300, and OK writes 300,
     * which replaces the out-of-range value.
     */
    @Test
    public void numberPickerKeepsToTheRowBounds() {
        prefs.edit().putInt(activity.getString(R.string.auto_update_interval), 1000).apply();
        NumberPrefView interval = host().findViewById(R.id.pref_update_interval_view);
        interval.bind(activity);
        Dialog d = open(interval, "NumberPrefDlgFragment");
        NumberPicker picker = d.findViewById(R.id.numpick1);
        assertEquals(1, picker.getMinValue());
        assertEquals(300, picker.getMaxValue());
        assertFalse(picker.getWrapSelectorWheel());
        assertEquals(300, picker.getValue());
        press(d, DialogInterface.BUTTON_POSITIVE);
        assertEquals(300, prefs.getInt(activity.getString(R.string.auto_update_interval), -1));
    }

    @Test
    public void colourPickerReportsTheTouchedColour() {
        ColorPrefView progress = host().findViewById(R.id.pref_progress_color_view);
        progress.init(activity);
        Dialog d = open(progress, "ColorPrefDlgFragment");
        ColorPickerView picker = d.findViewById(R.id.idclrview);
        EditText hex = d.findViewById(R.id.hexcode);
        // The hex field starts from the XML default colour, written as eight lowercase digits with
        // alpha first.
        assertEquals("ff4caf50", hex.getText().toString()); // the XML default colour
        // the saturation/brightness box starts at the top left of the centred square: white there
        int side = Math.min(picker.getWidth(), picker.getHeight());
        // The width and height are only non-zero once the dialog has been laid out.
        assertTrue(side > 0);
        float x = (picker.getWidth() - side) / 2f + 1;
        float y = (picker.getHeight() - side) / 2f + 1;
        long t = SystemClock.uptimeMillis();
        picker.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        picker.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, y, 0));
        // Long.parseLong is used because "ff......" is beyond the int range for Integer.parseInt;
        // the cast to int keeps the 32 bits.
        int chosen = (int) Long.parseLong(hex.getText().toString(), 16);
        assertEquals(0xff, chosen >>> 24);
        // Every colour channel is at least 0xf0, which is close to white at that corner.
        assertTrue((chosen & 0xff) >= 0xf0 && ((chosen >> 8) & 0xff) >= 0xf0 && ((chosen >> 16) & 0xff) >= 0xf0);
        press(d, DialogInterface.BUTTON_POSITIVE);
        assertEquals(chosen, prefs.getInt(activity.getString(R.string.rect_progress_color), 0));
    }
}
