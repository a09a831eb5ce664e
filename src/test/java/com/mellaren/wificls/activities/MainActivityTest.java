/*
 * Drives MainActivity the way a user would under Robolectric and checks the startup tips dialog,
 * the location permission request and its refusal, the navigation drawer's items, the bottom bar
 * and the back key. Every test starts with launch, which stores the tips preference and a fake
 * device state before the activity is built. The main looper is then drained with idle, or
 * advanced frame by frame with frames when a drawer animation must finish. The other helpers read
 * state back out: the fragment that fills R.id.main, dialogs found by fragment tag, intents the
 * activity started, and views found by their text.
 */
package com.mellaren.wificls.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.design.widget.BottomNavigationView;
import android.support.design.widget.NavigationView;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.mellaren.wificls.Device;
import com.mellaren.wificls.PlayStore;
import com.mellaren.wificls.R;

import java.io.IOException;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/** The start through MainActivity: tips, permission flow, drawer, bottom bar and back. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Application context shared by all tests, used for resource strings, preferences and the
     * shadow that records started activities and permissions.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Runs before every test, and so before any MainActivity is built.
     */
    @Before
    public void playStore() {
        PlayStore.install();
    }

    @Test
    public void firstLaunchWithPermissionPagesTipsThenMeterAndTipsStayAwayOnceUnticked() throws IOException {
        // Tips are on and the device reports a connection, so the first launch shows the startup
        // dialog, which opens on its permission page.
        MainActivity activity = launch(true, "conn.ssid=Home");
        Dialog tips = dialog(activity, "startup_dlg_tag");
        assertEquals(app.getString(R.string.ml_permission), text(tips, R.id.ml_startup_hdr));
        // Three presses of the right arrow move from the first page to the last one, where the
        // arrow is disabled.
        for (int i = 0; i < 3; i++) {
            tips.findViewById(R.id.ml_startup_right).performClick();
        }
        assertEquals(app.getString(R.string.widget_battery_implication), text(tips, R.id.ml_startup_msg));
        assertFalse(tips.findViewById(R.id.ml_startup_right).isEnabled());
        ((CheckBox) tips.findViewById(R.id.ml_startup_cb)).setChecked(false);
        // With the box unticked, the positive button closes the dialog and the meter screen is
        // left showing.
        tips.findViewById(R.id.ml_positive_button).performClick();
        idle();
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("startup_dlg_tag"));
        assertEquals("meter", screen(activity));

        // The second launch starts with tips off, so no startup dialog may appear and the meter
        // shows at once.
        MainActivity again = launch(false, "conn.ssid=Home");
        assertNull(again.getSupportFragmentManager().findFragmentByTag("startup_dlg_tag"));
        assertEquals("meter", screen(again));
    }

    @Test
    public void launchWithoutPermissionShowsTipsThenAsksAndARefusalOffersSettings() throws IOException {
        // Tips are on but location permission is withheld, so closing the tips is what triggers
        // the permission request.
        MainActivity activity = launch(true, "location.permission=false");
        dialog(activity, "startup_dlg_tag").findViewById(R.id.ml_positive_button).performClick();
        idle();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // The request code is checked here because the refusal below is fed back with the same
        // code; a different code would not reach the permission handling.
        assertEquals(109, request.requestCode);
        assertEquals(Manifest.permission.ACCESS_COARSE_LOCATION, request.requestedPermissions[0]);

        // The test delivers the refusal itself, because Robolectric does not answer the request on
        // its own.
        activity.onRequestPermissionsResult(109, request.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        idle();
        assertEquals("meter", screen(activity));
        assertNotNull(find(activity.root, app.getString(R.string.loc_perm_required)));
        // The snackbar's settings action must open this app's details page in the system settings,
        // which is where a refused permission can be turned back on.
        find(activity.root, app.getString(R.string.settings)).performClick();
        Intent settings = shadowOf(app).getNextStartedActivity();
        assertEquals("android.settings.APPLICATION_DETAILS_SETTINGS", settings.getAction());
        assertEquals("package:com.mellaren.wificls", settings.getDataString());
    }

    @Test
    public void drawerOpensFromToolbarAndEachItemActs() throws IOException {
        MainActivity activity = launch(false, "conn.ssid=Home");
        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        NavigationView nav = activity.findViewById(R.id.navigation_view);
        // Pressing the toolbar's home item opens the drawer, but the slide only finishes once
        // frames has drawn enough frames.
        shadowOf(activity).clickMenuItem(android.R.id.home);
        frames(activity);
        assertTrue(drawer.isDrawerOpen(nav));

        // Each link item closes the drawer and starts one VIEW intent; nextView takes these from
        // the shadow's queue in order, so the asserts must follow the order of the clicks.
        select(nav, R.id.website);
        frames(activity);
        assertFalse(drawer.isDrawerVisible(nav));
        assertEquals("https://sample-apps.example", nextView());
        select(nav, R.id.privacy);
        assertEquals("https://sample-apps.example/privacy-policy", nextView());
        select(nav, R.id.leave_rating);
        assertEquals("market://details?id=com.mellaren.wificls", nextView());
        select(nav, R.id.more_apps);
        assertEquals("market://search?q=pub:Sample Apps", nextView());

        // Share starts a chooser, and the real SEND intent is carried inside it as EXTRA_INTENT.
        select(nav, R.id.share_app);
        Intent chooser = shadowOf(app).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(app.getString(R.string.sig_str_app1), send.getStringExtra(Intent.EXTRA_TEXT));

        // The start screen item reopens the tips dialog. Pressing back on the dialog removes its
        // fragment.
        select(nav, R.id.start_screen);
        dialog(activity, "startup_dlg_tag").onBackPressed();
        idle();
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("startup_dlg_tag"));
        assertNull("mode 2 asks nothing", shadowOf(activity).getLastRequestedPermission());
        // The purchase item stays visible until onSuccess is called, and choosing it shows the
        // purchase dialog.
        assertTrue("an unpaid user keeps the purchase item", nav.getMenu().findItem(R.id.nav_options).isVisible());
        select(nav, R.id.nav_options);
        assertNotNull(dialog(activity, "purchase_dlg_tag"));
    }

    @Test
    public void bottomBarStartsOnMeterAndBackFromMeterLeaves() throws IOException {
        MainActivity activity = launch(false, "conn.ssid=Home");
        BottomNavigationView bottom = activity.findViewById(R.id.bottom_nav_view);
        assertEquals(R.id.meter, bottom.getSelectedItemId());
        assertEquals(View.VISIBLE, bottom.getVisibility());
        // Meter is the first screen, so back finishes the activity instead of moving to another
        // screen.
        activity.onBackPressed();
        idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void premiumScreensNeedThePurchaseThenPermissionThenLocation() throws IOException {
        MainActivity activity = launch(false, "conn.ssid=Home");
        BottomNavigationView bottom = activity.findViewById(R.id.bottom_nav_view);
        // Without a purchase, choosing a premium item leaves the meter in place.
        bottom.findViewById(R.id.devices).performClick();
        idle();
        assertEquals("not purchased", "meter", screen(activity));

        // onSuccess stands in for a finished purchase. The location permission is then denied, so
        // the next gate to fail is the permission check.
        activity.onSuccess();
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        bottom.findViewById(R.id.wifi_info).performClick();
        idle();
        assertEquals("meter", screen(activity));
        assertEquals(R.id.meter, bottom.getSelectedItemId());
        // When the permission gate fails, the bottom bar selection goes back to meter and the
        // permission snackbar is shown.
        assertNotNull(find(activity.root, app.getString(R.string.loc_perm_required)));

        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        // The permission is now granted but location is switched off in secure settings, so the
        // screen is refused a third time, now with the enable-location snackbar.
        Settings.Secure.putInt(app.getContentResolver(), Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_OFF);
        bottom.findViewById(R.id.wifi_info).performClick();
        idle();
        assertEquals("meter", screen(activity));
        assertNotNull(find(activity.root, app.getString(R.string.snack_loc_enable)));

        // The devices item still opens discovery with location off, so that screen needs only the
        // purchase and the permission.
        bottom.findViewById(R.id.devices).performClick();
        idle();
        assertEquals("discovery", screen(activity));
    }

    @Test
    public void anEmptyGrantResultCountsAsRefusedAndAGrantShowsNoSnackbar() throws IOException {
        MainActivity activity = launch(false, "location.permission=false");
        // An empty grant array, which the system can deliver when a request is cancelled, must be
        // treated the same as a refusal.
        activity.onRequestPermissionsResult(109, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, new int[0]);
        idle();
        assertNotNull(find(activity.root, app.getString(R.string.loc_perm_required)));

        // A fresh activity gets an explicit grant; it must stay on meter with no permission
        // snackbar in its tree.
        MainActivity granted = launch(false, "location.permission=false");
        granted.onRequestPermissionsResult(109, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},
                new int[]{PackageManager.PERMISSION_GRANTED});
        idle();
        assertNull(find(granted.root, app.getString(R.string.loc_perm_required)));
        assertEquals("meter", screen(granted));
    }

    @Test
    public void backClosesTheDrawerFirstAndReturnsFromInnerScreens() throws IOException {
        MainActivity activity = launch(false, "conn.ssid=Home");
        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        NavigationView nav = activity.findViewById(R.id.navigation_view);
        // The drawer is opened without animation, so no frames are needed before back is pressed.
        drawer.openDrawer(nav, false);
        // With the drawer open, back only closes it and the activity keeps running.
        activity.onBackPressed();
        frames(activity);
        assertFalse(drawer.isDrawerOpen(nav));
        assertFalse(activity.isFinishing());

        activity.onSuccess();
        // Discovery options is an inner screen, so the bottom bar is GONE while it shows.
        activity.showScreen(R.id.discovery_options, -1);
        idle();
        assertEquals(View.GONE, activity.findViewById(R.id.bottom_nav_view).getVisibility());
        // Back walks outward one level at a time, from options to discovery and then to meter. It
        // does not finish the activity, because the user did not press back on meter.
        activity.onBackPressed();
        idle();
        assertEquals("discovery", screen(activity));
        activity.onBackPressed();
        idle();
        assertEquals("meter", screen(activity));
        assertFalse(activity.isFinishing());
    }

    private MainActivity launch(boolean tips, String... device) throws IOException {
        // commit writes the preference synchronously, so MainActivity reads the new value when
        // setup creates it.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean(app.getString(R.string.ml_startup_info_key), tips).commit();
        // The fake device state is applied before the build, so the activity's first reads of
        // Wi-Fi and permission state already see it.
        Device.apply(Device.of(device));
        // setup runs the activity through its create, start and resume steps. The idle after it
        // runs posted work, such as adding the tips dialog fragment, before the test looks for it.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        return activity;
    }

    /**
     * Fails the test with the tag as its message when no fragment has that tag, instead of raising
     * a null pointer error later. The cast assumes the tagged fragment is a DialogFragment.
     */
    private static Dialog dialog(MainActivity activity, String tag) {
        Fragment f = activity.getSupportFragmentManager().findFragmentByTag(tag);
        assertNotNull(tag, f);
        return ((DialogFragment) f).getDialog();
    }

    /**
     * Names the current screen by the tag of the fragment in the R.id.main container. Returns null
     * when that container is empty.
     */
    private static String screen(MainActivity activity) {
        Fragment f = activity.getSupportFragmentManager().findFragmentById(R.id.main);
        return f == null ? null : f.getTag();
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    /**
     * Runs the menu item's action as if it were tapped, then drains the looper so the work it
     * posts has finished.
     */
    private static void select(NavigationView nav, int id) {
        nav.getMenu().performIdentifierAction(id, 0);
        idle();
    }

    /**
     * Takes the next intent from the shadow's queue and fails unless it is a VIEW intent. Each
     * call uses up one started activity.
     */
    private String nextView() {
        Intent i = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, i.getAction());
        return i.getDataString();
    }

    /**
     * Searches the tree depth first in child order and returns the first TextView whose text
     * equals the string, or null if none matches. contentEquals also matches styled text, such as
     * a snackbar's.
     */
    private static View find(View v, String text) {
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) {
            return v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = find(((ViewGroup) v).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Draws a second of frames, so that the drawer's slide runs to its end. */
    private static void frames(MainActivity activity) {
        View decor = activity.getWindow().getDecorView();
        // Drawing onto a bitmap the size of the decor view lets the drawer's layout and animation
        // code run each frame.
        Canvas canvas = new Canvas(Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888));
        // 60 steps of 17 ms come to 1020 ms, which is enough for the slide to finish.
        for (int i = 0; i < 60; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(17));
            decor.draw(canvas);
        }
    }

    /**
     * Runs only the tasks that are already due on the main looper and does not move the clock
     * forward.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
