/*
 * Starts a loopback HTTP server whose reply comes from the status and body fields, schedules the
 * library's config job through its companion's schedule, then runs the job by hand three times and
 * checks the stored preference after each run. The volatile fields are written on the test thread
 * and read on the server's handler thread. runJob starts the service and polls until it reports
 * the job finished.
 */
package com.mellaren.mylibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import com.sun.net.httpserver.HttpServer;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The library's daily config job, scheduled through its public call and run against a server on loopback. */
@RunWith(RobolectricTestRunner.class)
public class MyAppConfigServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private HttpServer server;
    private volatile int status = 200;
    private volatile String body;

    @After
    public void tearDown() {
        // stop(0) closes the server at once without waiting for open exchanges.
        server.stop(0);
    }

    @Test
    public void scheduledJobStoresTheDownloadedConfigOnlyWhenItChanged() throws Exception {
        // Port 0 lets the OS pick a free port, which is read back for the URL.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/config.json", exchange -> {
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            // The exact byte length is sent, so the client reads a fixed-length body.
            exchange.sendResponseHeaders(status, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/config.json";

        JobScheduler scheduler = (JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        // An unrelated job with id 7 is already scheduled; the check below shows the library's
        // scheduling leaves it in place.
        scheduler.schedule(new JobInfo.Builder(7, new ComponentName(app, MyAppConfigService.class)).build()); // the app's own job
        MyAppConfigService.Companion.schedule(app, url);
        assertNotNull(scheduler.getPendingJob(7));
        // The library's job is looked up under id 0.
        JobInfo job = scheduler.getPendingJob(0);
        assertEquals(url, job.getExtras().getString("url"));
        // 24 * 60 * 60 * 1000 = 86,400,000 ms, one day.
        assertEquals(24 * 60 * 60 * 1000L, job.getIntervalMillis());

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        body = "{\"version\":1,\n\"tips\":true}";
        runJob(job);
        // The stored text lacks the newline, so the job stores a re-serialized form of the JSON
        // rather than the raw body.
        assertEquals("{\"version\":1,\"tips\":true}", prefs.getString("app_config_json_v2", null));

        body = "{\"version\":2}";
        runJob(job);
        assertEquals("{\"version\":2}", prefs.getString("app_config_json_v2", null));

        status = 404;
        body = "gone";
        runJob(job);
        // A 404 reply leaves the previously stored config in place.
        assertEquals("{\"version\":2}", prefs.getString("app_config_json_v2", null));
    }

    private static void runJob(JobInfo job) throws InterruptedException {
        MyAppConfigService service = Robolectric.setupService(MyAppConfigService.class);
        JobParameters params = new JobParameters(null, null, job.getId(), job.getExtras(), null, null, 0, false, false,
                false, null, null, null);
        assertTrue(service.onStartJob(params));
        // Polls at most 200 times at 25 ms intervals, so it waits up to 5 s for the job's
        // background work.
        for (int i = 0; i < 200 && !shadowOf(service).getIsJobFinished(); i++) {
            Thread.sleep(25);
        }
        assertTrue(shadowOf(service).getIsJobFinished());
    }
}
