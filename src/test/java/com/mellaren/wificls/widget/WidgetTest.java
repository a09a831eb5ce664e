/*
 * Checks each home-screen widget kind against a simulated Wi-Fi connection by placing it through
 * Robolectric's widget host and reading back the text, visibility and bitmaps of the views it
 * inflated. Each test sets the connection with Device.apply, creates or refreshes widgets, then
 * polls with until or waitReal, because refreshes run on real worker threads while the main looper
 * clock is advanced by hand. The refresh permit is static and shared across tests, so every test
 * starts and ends with quiet to let leftover refresh threads finish. The same rules drive the
 * auto-update service, the boot job and the per-widget preferences, whose keys take the widget id
 * as a suffix.
 */
package com.mellaren.wificls.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Looper;
import android.os.PersistableBundle;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import com.mellaren.wificls.Device;
import com.mellaren.wificls.MyJobService;
import com.mellaren.wificls.R;
import com.mellaren.wificls.activities.MainActivity;
import java.time.Duration;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAppWidgetManager;

/** The home-screen widgets placed through Robolectric's widget host, read back from their views. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WidgetTest {
    private final Context app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
    /**
     * Robolectric's shadow of the widget manager: it creates widgets from a provider class and a
     * layout, and returns the inflated view for an id so its children can be read.
     */
    private final ShadowAppWidgetManager host = shadowOf(AppWidgetManager.getInstance(app));

    @Before
    public void connect() throws Exception {
        // The connection is applied after quiet so a thread from an earlier class cannot redraw
        // with old data; -65 dBm is the value that maps to level 50 in the tests below.
        quiet(); // no refresh left over from another test class
        Device.apply(Device.of("conn.ssid=HomeNet", "conn.rssi=-65", "conn.linkspeed=144"));
    }

    @After
    public void letRefreshesEnd() throws Exception {
        quiet();
    }

    /**
     * Settles until no widget refresh is left: the one refresh permit is static, and a refresh still running when the
     * clock is reset for the next test would keep it.
     */
    static void quiet() throws InterruptedException {
        // Bounded at 300 rounds of 100 ms, about 30 s of real time, so a thread that never ends
        // cannot hang the run; the loop stops early as soon as no worker thread is alive.
        for (int i = 0; i < 300 && refreshing(); i++) {
            settle(100);
        }
    }

    private static boolean refreshing() {
        // Scans every live thread in the JVM by class, since the widget code keeps no handle these
        // tests could wait on.
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t.isAlive() && (t instanceof WidgetRefreshThread || t instanceof SimpleUpdateThread || t instanceof RectUpdateThread
                    || t instanceof SignalPollThread || t instanceof GraphicBitmapFactory)) {
                return true;
            }
        }
        return false;
    }

    /** Runs the clock and the main looper, giving the widget threads real time too. */
    static void settle(long ms) throws InterruptedException {
        // Sleeps and then advances the looper in 50 ms steps, so a worker thread and the
        // main-thread callbacks it posts can interleave; a value that is not a multiple of 50
        // rounds up, so 120 gives three steps and 150 ms.
        for (long t = 0; t < ms; t += 50) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }

    /** Settles until the widget view shows what the check wants (worker threads run in real time too). */
    static void until(java.util.function.BooleanSupplier check) throws InterruptedException {
        // Gives up after 100 rounds, about 10 s, without failing; the assertion that follows
        // reports the failure.
        for (int i = 0; i < 100 && !check.getAsBoolean(); i++) {
            settle(100);
        }
    }

    private String text(int widgetId, int viewId) {
        return ((TextView) host.getViewFor(widgetId).findViewById(viewId)).getText().toString();
    }

    private int visibility(int widgetId, int viewId) {
        return host.getViewFor(widgetId).findViewById(viewId).getVisibility();
    }

    private Bitmap image(int widgetId, int viewId) {
        BitmapDrawable d = (BitmapDrawable) ((ImageView) host.getViewFor(widgetId).findViewById(viewId)).getDrawable();
        // A view that has not been drawn yet holds no drawable, so this returns null instead of
        // throwing, which lets until poll before the first refresh.
        return d == null ? null : d.getBitmap();
    }

    private boolean shows(int widgetId, int viewId, Bitmap expected) {
        Bitmap shown = image(widgetId, viewId);
        return shown != null && shown.sameAs(expected);
    }

    private int color(int res) {
        return ContextCompat.getColor(app, res);
    }

    /** What the simple widget must show with its default colours. */
    private Bitmap simple(int level, String text, boolean connected, boolean bars) {
        // The bitmap is rendered with the default colour resources, so a widget whose colours were
        // changed in its settings would not match this.
        return SimpleView.Renderer.renderBitmap(app, color(R.color.ml_color_15), color(R.color.def_widget_background_color),
                color(R.color.def_widget_active_bar_color), color(R.color.ml_color_8), level, text, !connected, connected, bars);
    }

    @Test
    public void simpleWidgetShowsSignalRing() throws Exception {
        int id = host.createWidget(SimpleWidget.class, R.layout.widget_simple_small);
        // With the default units the text is the raw -65, and a ring is drawn because bars is
        // false; level 50 comes from the same mapping checked in rssiMapsOntoTheLevelLinearly.
        until(() -> shows(id, R.id.widget_image, simple(50, "-65", true, false)));
        assertTrue(shows(id, R.id.widget_image, simple(50, "-65", true, false)));
        assertEquals(View.INVISIBLE, visibility(id, R.id.bar));
    }

    @Test
    public void rectWidgetShowsSignalSpeedAndNetwork() throws Exception {
        int id = host.createWidget(RectWidget.class, R.layout.widget_rectangular_medium);
        // The blinker going GONE and the network name being filled both mark a finished refresh;
        // the name alone could be read before the last fields are set.
        until(() -> visibility(id, R.id.blinker) == View.GONE && text(id, R.id.tv_accesspt).length() > 0);
        assertEquals("-65", text(id, R.id.signal_values));
        assertEquals("144 Mbps", text(id, R.id.tv_linkspeed));
        assertEquals("HomeNet", text(id, R.id.tv_accesspt));
        assertEquals(View.GONE, visibility(id, R.id.iv_no_signal));
    }

    @Test
    public void ovalWidgetShowsSignalSpeedAndNetwork() throws Exception {
        int id = host.createWidget(OvalWidget.class, R.layout.widget_oval);
        until(() -> text(id, R.id.tv_operator).length() > 0);
        assertEquals(50, ((ProgressBar) host.getViewFor(id).findViewById(R.id.signal_progress)).getProgress());
        assertEquals("-65", text(id, R.id.signal_values));
        assertEquals("144 Mbps", text(id, R.id.tv_speed));
        assertEquals("HomeNet", text(id, R.id.tv_operator));
        assertEquals(View.INVISIBLE, visibility(id, R.id.iv_no_signal));
    }

    @Test
    public void graphicWidgetShowsSignalSpeedAndNetwork() throws Exception {
        int id = host.createWidget(GraphicWidget.class, R.layout.widget_graphic);
        until(() -> text(id, R.id.accesspt).length() > 0);
        assertEquals("-65", text(id, R.id.siglevel));
        assertEquals("144 Mbps", text(id, R.id.linkspeed));
        assertEquals("HomeNet", text(id, R.id.accesspt));
        // half the level: half of the 240 degree scale
        assertTrue(shows(id, R.id.background, GraphicBitmapFactory.createBitmap(app, color(R.color.def_progress_color), 120f)));
    }

    @Test
    public void widgetsShowNoSignalWhenWifiIsOff() throws Exception {
        int simple = host.createWidget(SimpleWidget.class, R.layout.widget_simple_small);
        int rect = host.createWidget(RectWidget.class, R.layout.widget_rectangular_medium);
        int oval = host.createWidget(OvalWidget.class, R.layout.widget_oval);
        int graphic = host.createWidget(GraphicWidget.class, R.layout.widget_graphic);
        // Waits for the connected state first, so the No Wi-Fi values asserted later come from the
        // second refresh and not from a widget still being drawn.
        until(() -> text(rect, R.id.tv_accesspt).equals("HomeNet") && text(oval, R.id.tv_operator).equals("HomeNet"));
        Device.apply(Device.of("wifi.enabled=false"));
        SimpleWidget.updater.startUpdate(app, simple);
        RectWidget.updater.startUpdate(app, rect);
        OvalWidget.updater.startUpdate(app, oval);
        // The graphic widget is refreshed through its broadcast, unlike the other three kinds,
        // which are refreshed directly through their updater.
        GraphicWidget.sendRefreshBroadcasts(app);
        // With Wi-Fi off the simple widget is expected at level 0 with empty text and the
        // disconnected flag set.
        until(() -> shows(simple, R.id.widget_image, simple(0, "", false, false)) && text(rect, R.id.tv_accesspt).equals("No Wi-Fi")
                && text(oval, R.id.tv_operator).equals("No Wi-Fi") && text(graphic, R.id.accesspt).equals("No Wi-Fi"));

        assertTrue(shows(simple, R.id.widget_image, simple(0, "", false, false)));
        assertEquals("No Wi-Fi", text(rect, R.id.tv_accesspt));
        assertEquals("0 Mbps", text(rect, R.id.tv_linkspeed));
        assertEquals(View.VISIBLE, visibility(rect, R.id.iv_no_signal));
        assertEquals("No Wi-Fi", text(oval, R.id.tv_operator));
        assertEquals(View.VISIBLE, visibility(oval, R.id.iv_no_signal));
        assertEquals(View.INVISIBLE, visibility(oval, R.id.signal_values));
        assertEquals("No Wi-Fi", text(graphic, R.id.accesspt));
        assertEquals("", text(graphic, R.id.siglevel));
    }

    @Test
    public void secondTapOpensTheWidgetSettings() throws Exception {
        int id = host.createWidget(SimpleWidget.class, R.layout.widget_simple_small);
        until(() -> image(id, R.id.widget_image) != null);
        View widget = host.getViewFor(id);
        // Both clicks happen before the looper runs, so the two taps count as a pair.
        widget.performClick();
        widget.performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // the first tap refreshes, the second opens the settings
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(app.getString(R.string.action_simple_widget_config), started.getAction());
        assertEquals(id, started.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0));
        // Null here proves the pair of taps started exactly one activity.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        // Only real time passes here, so the bar is shown by the refresh that the first tap
        // started, without the clock moving on.
        waitReal(() -> visibility(id, R.id.bar) == View.VISIBLE);
        assertEquals(View.VISIBLE, visibility(id, R.id.bar));
    }

    @Test
    public void autoUpdateServiceRefreshesUntilItsNotificationIsTapped() throws Exception {
        // commit rather than apply, so the flag is already stored when the service reads it.
        prefs.edit().putBoolean(app.getString(R.string.auto_update_key), true).commit();
        Intent start = new Intent(app, WidgetService.class).setAction(app.getString(R.string.action_auto_start));
        // with no widget placed it stops at once
        ServiceController<WidgetService> idle = Robolectric.buildService(WidgetService.class, start).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        // The first start comes before any widget is placed, and the service is expected to stop
        // itself.
        assertTrue(shadowOf(idle.get()).isStoppedBySelf());
        idle.destroy();

        int id = host.createWidget(RectWidget.class, R.layout.widget_rectangular_medium);
        until(() -> text(id, R.id.signal_values).equals("-65"));
        ServiceController<WidgetService> service = Robolectric.buildService(WidgetService.class, start).create().startCommand(0, 1);
        Notification notification = shadowOf(service.get()).getLastForegroundNotification();
        // A running service shows a foreground notification whose text is the progress string.
        assertEquals(app.getString(R.string.auto_widget_progress), notification.extras.getString(Notification.EXTRA_TEXT));
        assertTrue(WidgetService.Companion.isRunning());
        // Lets the first round finish before the signal changes, so the -50 below can only come
        // from a later round.
        settle(1500);
        Device.apply(Device.of("conn.ssid=HomeNet", "conn.rssi=-50", "conn.linkspeed=144"));
        until(() -> text(id, R.id.signal_values).equals("-50")); // the next round, 5 s on
        assertEquals("-50", text(id, R.id.signal_values));

        // a tap on the notification starts the service with what its PendingIntent holds
        assertTrue(shadowOf(notification.contentIntent).isServiceIntent());
        Intent stop = shadowOf(notification.contentIntent).getSavedIntent();
        // Sends the PendingIntent's saved intent straight to the running service, which is what a
        // tap on the notification would deliver.
        service.withIntent(stop).startCommand(0, 2);
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        // The default given here is true, so the assertion passes only if false was actually
        // stored for the key.
        assertFalse(prefs.getBoolean(app.getString(R.string.auto_update_key), true));
        service.destroy();
        assertFalse(WidgetService.Companion.isRunning());
    }

    @Test
    public void bootJobRedrawsPlacedWidgets() throws Exception {
        int id = host.createWidget(RectWidget.class, R.layout.widget_rectangular_medium);
        until(() -> text(id, R.id.signal_values).equals("-65"));
        Device.apply(Device.of("conn.ssid=HomeNet", "conn.rssi=-50", "conn.linkspeed=144"));
        // The signal is changed before the boot broadcast, so the -50 below proves the job read
        // fresh data.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();

        // The boot receiver is expected to schedule a job with id 0.
        JobInfo job = ((JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE)).getPendingJob(0);
        assertNotNull(job);
        MyJobService service = Robolectric.setupService(MyJobService.class);
        // The scheduler is not relied on to run the job; onStartJob is called directly with
        // parameters built for that job's id.
        service.onStartJob(new JobParameters(null, null, job.getId(), new PersistableBundle(), new Bundle(), null, 0,
                false, false, false, null, null, null));
        until(() -> text(id, R.id.signal_values).equals("-50"));
        assertEquals("-50", text(id, R.id.signal_values));
    }

    @Test
    public void rssiMapsOntoTheLevelLinearly() throws Exception {
        int id = host.createWidget(RectWidget.class, R.layout.widget_rectangular_medium);
        // Percent units are set so the shown text is the level itself and not the dBm value.
        prefs.edit().putString(app.getString(R.string.rect_units_key) + id, "percent").commit();
        until(() -> text(id, R.id.tv_accesspt).length() > 0);
        // Each pair is {rssi, level}: the level climbs linearly from 0 at -95 to 100 at -35, so
        // -65 gives 30 / 60 of the range = 50, and values outside the range are clamped. The case
        // -94 gives 1.67, shown as 1, and -36 gives 98.33, shown as 98, so fractions are dropped.
        int[][] cases = {{-100, 0}, {-95, 0}, {-94, 1}, {-65, 50}, {-36, 98}, {-35, 100}, {-20, 100}};
        for (int[] c : cases) {
            // A distinct SSID for each case lets the wait tell the new refresh from the previous
            // one.
            Device.apply(Device.of("conn.ssid=Net" + c[0], "conn.rssi=" + c[0]));
            RectWidget.updater.startUpdate(app, id);
            // The lambda captures c, which is effectively final inside each pass of the loop.
            until(() -> text(id, R.id.tv_accesspt).equals("Net" + c[0]));
            assertEquals("rssi " + c[0], String.valueOf(c[1]), text(id, R.id.signal_values));
        }
    }

    @Test
    public void unitsSizeAndBarsAreKeptPerWidget() throws Exception {
        int small = host.createWidget(RectWidget.class, R.layout.widget_rectangular_medium);
        int medium = host.createWidget(RectWidget.class, R.layout.widget_rectangular_medium);
        int bars = host.createWidget(SimpleWidget.class, R.layout.widget_simple_small);
        int ring = host.createWidget(SimpleWidget.class, R.layout.widget_simple_small);
        // Each key is the setting's key with the widget id appended, so only the named widget is
        // affected and its twin keeps the defaults; size 0 selects the small width.
        prefs.edit().putInt(app.getString(R.string.pref_rect_size_key) + small, 0)
                .putString(app.getString(R.string.rect_units_key) + small, "percent")
                .putBoolean(app.getString(R.string.simple_bar_type) + bars, true)
                .putString(app.getString(R.string.simple_units_key) + ring, "percent").commit();
        RectWidget.updater.startUpdate(app, small);
        RectWidget.updater.startUpdate(app, medium);
        SimpleWidget.updater.startUpdate(app, bars);
        SimpleWidget.updater.startUpdate(app, ring);
        until(() -> text(small, R.id.signal_values).equals("50") && text(medium, R.id.signal_values).equals("-65")
                && shows(bars, R.id.widget_image, simple(50, "-65", true, true))
                && shows(ring, R.id.widget_image, simple(50, "50", true, false)));

        assertEquals("50", text(small, R.id.signal_values));
        // The background bitmap's width shows which size was chosen: the small dimen for the
        // widget set to 0 and the medium dimen for the other.
        assertEquals((int) app.getResources().getDimension(R.dimen.widget_rect_width_small), image(small, R.id.background).getWidth());
        assertEquals("-65", text(medium, R.id.signal_values));
        assertEquals((int) app.getResources().getDimension(R.dimen.widget_rect_width_medium), image(medium, R.id.background).getWidth());
        assertTrue(shows(bars, R.id.widget_image, simple(50, "-65", true, true)));
        assertTrue(shows(ring, R.id.widget_image, simple(50, "50", true, false)));
    }

    @Test
    public void refreshesRunOneAtATime() throws Exception {
        int first = host.createWidget(OvalWidget.class, R.layout.widget_oval);
        int second = host.createWidget(OvalWidget.class, R.layout.widget_oval);
        until(() -> text(first, R.id.tv_operator).length() > 0 && text(second, R.id.tv_operator).length() > 0);
        // Lets the initial refreshes of both widgets end and give the permit back before the timed
        // part starts.
        settle(1000);
        OvalWidget.updater.startUpdate(app, first);
        waitReal(() -> visibility(first, R.id.blinker) == View.VISIBLE);
        OvalWidget.updater.startUpdate(app, second);
        // The clock stands still during this sleep, so the first refresh cannot pass its blinker
        // step and the second widget must still be waiting for the permit.
        Thread.sleep(500); // real time only: the first refresh holds the permit at its blinker step
        assertEquals(View.VISIBLE, visibility(first, R.id.blinker));
        assertEquals(View.INVISIBLE, visibility(second, R.id.blinker));

        // Advancing the clock by 300 ms lets the first refresh go past its blinker step and
        // release the permit to the second.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        waitReal(() -> visibility(second, R.id.blinker) == View.VISIBLE);
        assertEquals(View.INVISIBLE, visibility(first, R.id.blinker));
        assertEquals(View.VISIBLE, visibility(second, R.id.blinker));
        // The second refresh has to finish too, so quiet after the test is not left with a running
        // thread.
        until(() -> visibility(second, R.id.blinker) == View.INVISIBLE);
        assertEquals(View.INVISIBLE, visibility(second, R.id.blinker));
    }

    /** Waits in real time only; the clock stands. */
    private static void waitReal(java.util.function.BooleanSupplier check) throws InterruptedException {
        // Polls for at most about 5 s in 50 ms steps without touching the looper, for states
        // reached while the clock must not move.
        for (int i = 0; i < 100 && !check.getAsBoolean(); i++) {
            Thread.sleep(50);
        }
    }
}
