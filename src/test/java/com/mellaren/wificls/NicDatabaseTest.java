/*
 * Exercises the vendor table of NicProvider through the ContentResolver, in several ways: the
 * bundled load when MainActivity starts, and the update path, where a package-replaced broadcast
 * schedules an alarm that starts OUIService, whose result arrives as a local completed broadcast.
 * It also covers the MyTaskService check that posts a notification. PlayStore.install() runs
 * before each test, and any VendorDbServer a test started is closed afterwards. The helpers fire
 * the next scheduled alarm, call the service's onHandleIntent directly on the test thread, and
 * drain the queue of started services looking for OUIService.
 */
package com.mellaren.wificls;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;

import com.google.android.gms.gcm.TaskParams;
import com.mellaren.wificls.activities.MainActivity;
import com.mellaren.wificls.discovery.NicProvider;

import example.vendordb.VendorDbServer;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowPowerManager;

/** The bundled vendor table, its update through the alarm and the service, and the GCM check. */
@RunWith(RobolectricTestRunner.class)
public class NicDatabaseTest {
    private static final long DAY = AlarmManager.INTERVAL_DAY;

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();
    private final ContentResolver resolver = app.getContentResolver();
    private final Uri table = NicProvider.companion.getNicTableUri();
    /**
     * At most one server per test; stopServer closes it.
     */
    private VendorDbServer server;

    @Before
    public void playStore() {
        PlayStore.install();
    }

    @After
    public void stopServer() {
        if (server != null) {
            server.close();
        }
    }

    @Test
    public void startLoadsBundledTableOncePerVersionAndLooksUpVendors() throws IOException {
        // commit() makes the preference visible before MainActivity reads it.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean(app.getString(R.string.ml_startup_info_key), false).commit();
        Device.apply(Device.of("conn.ssid=Home"));
        Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        // Lookups take the address with colons or without, in either case (the next two lines give
        // the same vendor); a prefix that is not in the table gives "".
        assertEquals("XEROX CORPORATION", WifiUtils2.INSTANCE.lookupVendor(app, "00:00:00:12:34:56"));
        assertEquals("Google, Inc.", WifiUtils2.INSTANCE.lookupVendor(app, "3c:5a:b4:01:02:03"));
        assertEquals("Google, Inc.", WifiUtils2.INSTANCE.lookupVendor(app, "3C5AB4010203"));
        assertEquals("first two words", "Cisco Systems,", WifiUtils2.INSTANCE.lookupVendor(app, "00:00:0C:01:02:03"));
        assertEquals("", WifiUtils2.INSTANCE.lookupVendor(app, "02:00:00:00:00:00"));

        // After the table is emptied, a second start loads nothing, because the bundled table is
        // loaded only once per version.
        resolver.call(table, "dbDelete", null, null);
        assertEquals(0, rows(null));
        Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        assertEquals("the version is loaded once", 0, rows(null));
    }

    @Test
    public void alarmAfterUpdateDownloadsNewRecordsOnce() throws IOException {
        resolver.call(table, "dbChange", null, null);
        long last = OUIService.getLastRecordId(app);
        assertTrue(last > 21500);
        // The file holds one id the table already has (last - 1) and three new ones. With last =
        // 21600, it serves 21599, 21601, 21602 and 21603; the update counts 3 and the last record
        // id becomes 21603.
        server = VendorDbServer.start(records(last - 1, last + 1, last + 2, last + 3));
        Device.apply(Device.of("conn.ssid=Home"));
        // The receiver is registered before the alarm fires, so it catches the completion
        // broadcast.
        List<Intent> completed = listen();

        // This broadcast is what schedules the alarm that fireOuiAlarm() then finds.
        app.sendBroadcast(new Intent(Intent.ACTION_MY_PACKAGE_REPLACED));
        Intent started = fireOuiAlarm();
        assertEquals("com.mellaren.wificls.update_action", started.getAction());
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        runOuiService(started);

        assertEquals(1, completed.size());
        assertTrue(completed.get(0).getBooleanExtra("update_result", false));
        assertEquals(3, completed.get(0).getIntExtra("num_records_updated", 0));
        assertEquals(last + 3, OUIService.getLastRecordId(app));
        // The record at list index 3 gets prefix AABB03 and "Vendor 3", so an address starting
        // aa:bb:03 resolves to it.
        assertEquals("Vendor 3", WifiUtils2.INSTANCE.lookupVendor(app, "aa:bb:03:00:00:01"));
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        long updated = PreferenceManager.getDefaultSharedPreferences(app).getLong(app.getString(R.string.oui_last_updated_key), 0);
        assertTrue(System.currentTimeMillis() - updated < 60_000);

        // the next alarm finds the table fresh (under 28 days) and starts nothing
        assertNull(fireOuiAlarm());
    }

    @Test
    public void alarmStartsNothingWithoutNetworkAndFailedDownloadsKeepTheTable() throws IOException {
        resolver.call(table, "dbChange", null, null);
        int before = rows(null);
        // With Wi-Fi off there is no active network, so the alarm fires but starts no service.
        Device.apply(Device.of("wifi.enabled=false"));
        app.sendBroadcast(new Intent(Intent.ACTION_MY_PACKAGE_REPLACED));
        assertNull(fireOuiAlarm());

        List<Intent> completed = listen();
        Intent update = new Intent(app, OUIService.class).setAction("com.mellaren.wificls.update_action");
        // With no server listening, the download fails and reports update_result false.
        runOuiService(update); // no server
        server = VendorDbServer.start(new File(tmp.getRoot(), "missing")); // answers 500
        runOuiService(update);
        assertEquals(2, completed.size());
        assertFalse(completed.get(0).getBooleanExtra("update_result", true));
        assertFalse(completed.get(1).getBooleanExtra("update_result", true));
        // Neither failed download changes the table.
        assertEquals(before, rows(null));
    }

    @Test
    public void checkNotifiesAboveThresholdAtMostMonthlyAndTapStartsUpdate() throws IOException {
        resolver.call(table, "dbChange", null, null);
        long last = OUIService.getLastRecordId(app);
        // Five new records are below the threshold, so the first check posts nothing.
        server = VendorDbServer.start(records(last + 1, last + 2, last + 3, last + 4, last + 5));
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

        runCheck();
        assertEquals("five new records are not enough", 0, shadowOf(nm).getAllNotifications().size());
        // The file the running server serves is rewritten, so the next check sees six new records.
        records(last + 1, last + 2, last + 3, last + 4, last + 5, last + 6);
        runCheck();
        List<Notification> posted = shadowOf(nm).getAllNotifications();
        assertEquals(1, posted.size());
        assertEquals(app.getString(R.string.oui_wifi_database), posted.get(0).extras.getString(Notification.EXTRA_TITLE));

        // The check after cancelAll posts nothing: the last check was under 30 days ago.
        nm.cancelAll();
        runCheck();
        assertEquals("checked at most every 30 days", 0, shadowOf(nm).getAllNotifications().size());

        // The notification's PendingIntent holds the intent that a tap launches; opening
        // MainActivity with it starts the update service.
        Intent tap = shadowOf(posted.get(0).contentIntent).getSavedIntent();
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean(app.getString(R.string.ml_startup_info_key), false).commit();
        Device.apply(Device.of("conn.ssid=Home"));
        Robolectric.buildActivity(MainActivity.class, tap).setup();
        idle();
        Intent service = nextStartedService(OUIService.class);
        assertNotNull(service);
        assertEquals("com.mellaren.wificls.update_action", service.getAction());
    }

    @Test
    public void providerInsertsQueriesAndDeletesByTableAndRowUri() {
        resolver.call(table, "dbDelete", null, null);
        Uri first = resolver.insert(table, values("AABBCC", "First"));
        Uri second = resolver.insert(table, values("AABBCD", "Second"));
        resolver.insert(table, values("AABBCE", "Second"));
        // After dbDelete, row ids start again at 1.
        assertEquals(ContentUris.withAppendedId(table, 1), first);
        assertEquals("vnd.android.cursor.dir/nic", resolver.getType(table));

        // A row URI narrows the query to that row, and the selection still applies on top of it.
        try (Cursor c = resolver.query(second, new String[]{"prefix"}, "vendor = ?", new String[]{"Second"}, null)) {
            assertEquals(1, c.getCount());
            c.moveToFirst();
            assertEquals("AABBCD", c.getString(0));
        }
        // Row 1 is "First", so a delete on its URI with vendor "Second" matches nothing.
        assertEquals(0, resolver.delete(first, "vendor = ?", new String[]{"Second"}));
        assertEquals(2, resolver.delete(table, "vendor = ?", new String[]{"Second"}));
        assertEquals(1, rows(null));
        assertEquals(1, resolver.delete(first, null, null));
        assertEquals(0, rows(null));
    }

    private int rows(String selection) {
        // A null selection counts every row.
        try (Cursor c = resolver.query(table, new String[]{"_id"}, selection, null, null)) {
            return c.getCount();
        }
    }

    private static ContentValues values(String prefix, String vendor) {
        ContentValues v = new ContentValues();
        v.put("prefix", prefix);
        v.put("vendor", vendor);
        return v;
    }

    /** A records file for the stand-in server: record i has prefix AABB0i and vendor "Vendor i". */
    private File records(long... ids) throws IOException {
        File f = new File(tmp.getRoot(), "records.csv");
        try (Writer w = new FileWriter(f)) {
            for (int i = 0; i < ids.length; i++) {
                // %02X writes the list index in hex, so index 10 gives AABB0A. Every call
                // overwrites the same file.
                w.write(String.format("%d,AABB%02X,Vendor %d%n", ids[i], i, i));
            }
        }
        return f;
    }

    private List<Intent> listen() {
        final List<Intent> got = new ArrayList<>();
        // The receiver is on LocalBroadcastManager, so it gets only broadcasts sent through that
        // manager.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                got.add(intent);
            }
        }, new IntentFilter("com.mellaren.wificls.completed_action"));
        return got;
    }

    /** Fires the pending OUI alarm as the system would; returns the service it started, if any. */
    private Intent fireOuiAlarm() {
        // Idling first lets any pending main-thread work schedule its alarm. A test that calls
        // this needs an alarm to be pending, because a null alarm fails the assert.
        idle();
        AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(am).peekNextScheduledAlarm();
        assertNotNull(alarm);
        shadowOf(am).fireAlarm(alarm);
        idle();
        // Returns null when firing the alarm started no OUIService.
        return nextStartedService(OUIService.class);
    }

    private void runOuiService(Intent intent) {
        // onHandleIntent is called directly, so the work finishes before this returns; idle() then
        // delivers its broadcasts.
        Robolectric.buildService(OUIService.class, intent).create().get().onHandleIntent(intent);
        idle();
    }

    private void runCheck() {
        // The task is run with the tag "check_oui", the tag this check answers to.
        Robolectric.buildService(MyTaskService.class).create().get().onRunTask(new TaskParams("check_oui"));
    }

    private Intent nextStartedService(Class<?> type) {
        Intent i;
        // The queue is consumed while searching, so started services of other types before the
        // match are dropped and not seen again.
        while ((i = shadowOf(app).getNextStartedService()) != null) {
            if (i.getComponent() != null && type.getName().equals(i.getComponent().getClassName())) {
                return i;
            }
        }
        return null;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
