/*
 * Checks the app's tracker (WifiApplication) and the library's Analytics through what they write
 * to the log. hits() collects the tracker's messages under the GAv4 tag as parameter strings, and
 * Analytics events appear under the FA tag. The tests cover the opt-out preference, forced events,
 * and the crash handler that getTracker puts in front of the existing default handler. That
 * default handler is captured when the test object is built and restored after each test, so one
 * test's handlers do not reach the next.
 */
package com.mellaren.wificls;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.preference.PreferenceManager;
import com.mellaren.mylibrary.Analytics;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/** The app's tracker (WifiApplication) and the library's Analytics, whose hits and events go to the log. */
@RunWith(RobolectricTestRunner.class)
public class AnalyticsTest {
    private final WifiApplication app = (WifiApplication) RuntimeEnvironment.getApplication();
    /**
     * Captured at construction, before any test replaces the default handler.
     */
    private final Thread.UncaughtExceptionHandler original = Thread.getDefaultUncaughtExceptionHandler();

    @After
    public void tearDown() {
        Thread.setDefaultUncaughtExceptionHandler(original);
    }

    @Test
    public void trackerSendsEventsAndScreenViewsUnlessOptedOut() {
        // false means the event is not forced; it is still sent because no opt-out is stored, and
        // the value 2 appears as &ev=2.
        app.sendEvent(false, "Widget", "Simple", 2L);
        app.sendScreenView("Meter");
        assertEquals(2, hits().size());
        assertTrue(hits().get(0), hits().get(0).contains("&ea=Widget") && hits().get(0).contains("&ev=2"));
        assertTrue(hits().get(1), hits().get(1).contains("&cd=Meter") && hits().get(1).contains("&t=screenview"));
    }

    @Test
    public void optedOutUserSendsOnlyForcedEvents() {
        // commit() writes synchronously, so the opt-out is in place before the next send.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean(app.getString(R.string.optoutpref_key), true).commit();
        app.sendScreenView("Meter");
        app.sendEvent(false, "Widget", "Simple", null);
        assertTrue(hits().isEmpty());
        // A forced event goes out even though the user has opted out.
        app.sendEvent(true, "Update", "Vendors", null);
        assertEquals(1, hits().size());
        assertTrue(hits().get(0).contains("&ea=Update"));
    }

    @Test
    public void uncaughtExceptionIsReportedAndReachesThePreviousHandler() {
        List<Throwable> previous = new ArrayList<>();
        // This handler is installed before getTracker, so the tracker's handler wraps it and
        // passes the crash on to it.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> previous.add(e));
        app.getTracker(TrackerType.APP_TRACKER);
        IllegalStateException crash = new IllegalStateException("boom", new ArithmeticException());

        // The handler is called directly, so no thread has to die for the report to be made.
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);

        assertSame(crash, previous.get(0));
        String hit = hits().get(0);
        // &exd names the cause's class and the test method where the exception was created, not
        // the outer IllegalStateException; &exf=1 marks the report as fatal.
        assertTrue(hit, hit.contains("&exd=ArithmeticException (@AnalyticsTest:uncaughtExceptionIsReportedAndReachesThePreviousHandler:"));
        assertTrue(hit, hit.contains("&exf=1"));
    }

    @Test
    public void logContentSelectLogsItsEvent() {
        Analytics.instance.logContentSelect(app, "Widget_Types", "Simple 1 Rect 0 Oval 0");
        // With a null item id, item_id is left out of the logged event.
        Analytics.instance.logContentSelect(app, "Vendors", null);
        List<String> events = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("FA")) {
            events.add(item.msg);
        }
        assertEquals(List.of("event select_content {content_type=Widget_Types, item_id=Simple 1 Rect 0 Oval 0}",
                "event select_content {content_type=Vendors}"), events);
    }

    /**
     * Messages come back in the order they were logged, so index 0 is the first hit.
     */
    private static List<String> hits() {
        List<String> hits = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("GAv4")) {
            hits.add(item.msg);
        }
        return hits;
    }
}
