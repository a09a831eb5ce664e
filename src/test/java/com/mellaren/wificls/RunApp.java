/*
 * Runs the whole app as a scripted session under Robolectric, printing and drawing what shows. run
 * applies the device properties, installs billing and self-firing alarms, starts MainActivity with
 * the optional action and widget id, and then applies each step through step. After setup and
 * after each step, host plays the system's part: it delivers started activities and runs or
 * destroys services. show then prints the visible texts, new toasts, widgets, logged events and
 * notifications, and saves PNGs numbered by shot. The controller, placed widgets, running
 * services, event log and counters are fields that carry state from step to step.
 */
package com.mellaren.wificls;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.XmlResourceParser;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.support.design.widget.BottomNavigationView;
import android.support.design.widget.NavigationView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;
import com.google.android.gms.gcm.TaskParams;
import com.mellaren.wificls.activities.MainActivity;
import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The start: runs the app on Robolectric as the host, with the device taken from a properties file.
 * mvn -B -q test -Dtest=RunApp -Drun.device=FILE -Drun.steps='STEPS' [-Drun.action=ACTION] [-Drun.widget=ID]
 * STEPS, ';'-separated: tap:ID (a drawer, bottom bar or options menu item by its R.id name; tap:home is the
 * toolbar's drawer button), click:TEXT (the showing view with that text or R.id name), type:ID=TEXT, back,
 * wait:MS, intent:ACTION[:WIDGETID], widget:PROVIDER, widgettap:PROVIDER, broadcast:ACTION,
 * device:FILE (the device changes to what FILE describes, e.g. another signal level),
 * jobs (the scheduled jobs run, as the system runs them once due), notiftap:ID (taps the posted notification ID),
 * gcm:TAG (Play services hands the GCM task TAG to MyTaskService), permission:grant|deny (the user answers the
 * system's permission dialog for the app's last request). An alarm fires once wait:MS reaches its time.
 * Between steps it plays the system's part: a started service of the app runs (and is destroyed once stopped),
 * an intent started for MainActivity reaches it.
 * After each step it prints what shows and saves a PNG under target/run/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = NsdDevice.class)
public class RunApp {
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * Maps each provider name to its widget id in placement order, so show prints and draws every
     * placed widget.
     */
    private final Map<String, Integer> widgets = new LinkedHashMap<>();
    private ActivityController<MainActivity> controller;
    /**
     * Counts the toasts already printed, so each show reports only newer ones.
     */
    private int toastsSeen;
    /**
     * Screenshot number used as the file name prefix; it grows by one per show.
     */
    private int shot;
    /**
     * Keeps running service controllers by class name, so a repeated start reaches the same
     * instance and a stop can destroy it.
     */
    private final Map<String, ServiceController<? extends Service>> services = new LinkedHashMap<>();
    /**
     * Lines gathered by host, runJobs and click between shows; show prints them and then clears
     * the list.
     */
    private final List<String> events = new ArrayList<>();
    /**
     * The last start id given to startCommand; it grows by one for each started service intent
     * over the whole run.
     */
    private int startId;

    @Test
    public void run() throws Exception {
        String device = System.getProperty("run.device");
        // Without run.device, empty properties are applied.
        Properties p = device == null ? new Properties() : Device.load(device);
        Device.apply(p);
        PlayStore.install(); // the Play Store's part: the billing service the app binds to (answers unpaid)
        ShadowAlarmManager.setAutoSchedule(true); // the system's part: an alarm fires when the clock reaches it
        controller = Robolectric.buildActivity(MainActivity.class, intent(System.getProperty("run.action"),
                System.getProperty("run.widget")));
        // setup runs the activity to resumed and visible; the idle and host then settle whatever
        // the start set off.
        controller.setup();
        idle(300);
        host();
        show("start");
        String steps = System.getProperty("run.steps", "");
        // Steps split on ';' and blank ones are skipped, so "tap:nav_options; wait:1000" gives two
        // trimmed steps, each shown under its own heading.
        for (String step : steps.split(";")) {
            if (!step.trim().isEmpty()) {
                step(step.trim());
                show(step.trim());
            }
        }
    }

    private Intent intent(String action, String widgetId) {
        Intent intent = new Intent(app, MainActivity.class);
        if (action != null) {
            intent.setAction(action);
        }
        if (widgetId != null) {
            // The widget id must be numeric, or parseInt throws.
            intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, Integer.parseInt(widgetId));
        }
        return intent;
    }

    private void step(String step) throws Exception {
        // Only the first colon splits verb from argument, so intent:ACTION:ID keeps ACTION:ID as
        // the argument; a step with no colon has an empty one.
        int colon = step.indexOf(':');
        String verb = colon < 0 ? step : step.substring(0, colon);
        String arg = colon < 0 ? "" : step.substring(colon + 1);
        // The activity is fetched fresh for each step, so steps act on the current instance.
        MainActivity activity = controller.get();
        switch (verb) {
            case "tap":
                tap(activity, arg);
                break;
            case "click":
                click(activity, arg);
                break;
            case "type": {
                // Splitting on the first '=' lets the text itself contain '='; the id must name a
                // showing view that is an EditText.
                String[] kv = arg.split("=", 2);
                View v = find(roots(activity), kv[0]);
                ((EditText) v).setText(kv[1]);
                break;
            }
            case "back":
                activity.onBackPressed();
                break;
            case "wait":
                // wait does its own idling and returns before the shared 300 ms below, so
                // wait:1000 moves the clock 1000 ms, not 1300.
                idle(Long.parseLong(arg));
                host();
                return;
            case "intent": {
                String[] a = arg.split(":");
                // The intent reaches the running activity through newIntent; an argument without a
                // second part gives no widget id.
                controller.newIntent(intent(a[0], a.length > 1 ? a[1] : null));
                break;
            }
            case "widget":
                placeWidget(arg);
                break;
            case "widgettap":
                // The tap goes to the nearest clickable view from the widget's root, laid out at
                // 480x240.
                clickable(widgetView(widgets.get(arg))).performClick();
                break;
            case "device":
                Device.apply(Device.load(arg));
                break;
            case "broadcast":
                app.sendBroadcast(new Intent(arg));
                break;
            case "permission": {
                ShadowActivity.PermissionsRequest r = shadowOf(activity).getLastRequestedPermission();
                // The results start zero-filled, which is PERMISSION_GRANTED, so grant reports
                // every permission granted while deny fills in PERMISSION_DENIED.
                int[] results = new int[r.requestedPermissions.length];
                if ("grant".equals(arg)) {
                    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(r.requestedPermissions);
                } else {
                    Arrays.fill(results, PackageManager.PERMISSION_DENIED);
                }
                // Either way the activity gets the callback with the code and permissions of its
                // last request.
                activity.onRequestPermissionsResult(r.requestCode, r.requestedPermissions, results);
                break;
            }
            case "gcm":
                // Each gcm step creates a new MyTaskService and runs the task synchronously on
                // this thread.
                Robolectric.buildService(MyTaskService.class).create().get().onRunTask(new TaskParams(arg));
                break;
            case "jobs":
                runJobs();
                break;
            case "notiftap": {
                NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
                Notification n = shadowOf(nm).getNotification(Integer.parseInt(arg));
                if (n == null) {
                    throw new IllegalArgumentException("no notification #" + arg);
                }
                n.contentIntent.send();
                if ((n.flags & Notification.FLAG_AUTO_CANCEL) != 0) {
                    // The notification's content intent is sent first; host then delivers any
                    // activity it started.
                    nm.cancel(Integer.parseInt(arg)); // the system removes an auto-cancel notification on its tap
                }
                break;
            }
            default:
                throw new IllegalArgumentException("unknown step " + step);
        }
        // Every step except wait gets 300 ms of clock and real time, then host handles what the
        // step started.
        idle(300);
        host();
    }

    /** The system's part: started services run, stopped ones are destroyed, MainActivity gets its intents. */
    private void host() throws Exception {
        // At most 10 rounds: each one handles what the previous round started, and a round that
        // starts nothing ends the loop.
        for (int round = 0; round < 10; round++) {
            boolean more = false;
            Intent i;
            while ((i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
                events.add("[started activity] " + i + " " + i.getExtras());
                // Only intents naming MainActivity are delivered, through newIntent; others are
                // just logged.
                if (i.getComponent() != null && MainActivity.class.getName().equals(i.getComponent().getClassName())) {
                    controller.newIntent(i);
                    more = true;
                }
            }
            while ((i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
                events.add("[started service] " + i);
                ComponentName cn = i.getComponent();
                // Only services of this app's package are run; others are only logged.
                if (cn != null && app.getPackageName().equals(cn.getPackageName())) {
                    ServiceController<? extends Service> c = services.get(cn.getClassName());
                    if (c == null) {
                        // A service seen for the first time is loaded by class name, built with
                        // the intent and created once.
                        c = Robolectric.buildService(Class.forName(cn.getClassName()).asSubclass(Service.class), i).create();
                        services.put(cn.getClassName(), c);
                    }
                    // Like the system's onStartCommand call, with flags 0 and a fresh start id.
                    c.withIntent(i).startCommand(0, ++startId);
                    more = true;
                }
            }
            while ((i = shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService()) != null) {
                events.add("[stopped service] " + i);
                // A stop for a service never started here finds no controller and is only logged.
                ServiceController<? extends Service> c = i.getComponent() == null ? null : services.remove(i.getComponent().getClassName());
                if (c != null) {
                    c.destroy();
                }
            }
            // Services that stopped themselves are destroyed and dropped, and the iterator's
            // remove keeps the loop valid as it goes.
            for (Iterator<Map.Entry<String, ServiceController<? extends Service>>> it = services.entrySet().iterator(); it.hasNext(); ) {
                Map.Entry<String, ServiceController<? extends Service>> e = it.next();
                if (shadowOf(e.getValue().get()).isStoppedBySelf()) {
                    events.add("[service stopped itself] " + e.getKey());
                    e.getValue().destroy();
                    it.remove();
                }
            }
            // A round that delivered an activity or started a service idles and loops, since that
            // work may start more.
            if (!more) {
                return;
            }
            idle(300);
        }
    }

    /** Runs each scheduled job as the system does once it is due; a one-shot job then leaves the schedule. */
    private void runJobs() throws Exception {
        JobScheduler js = (JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        // Each pending job gets a newly created service instance and an onStartJob call with the
        // job's id and extras.
        for (JobInfo job : js.getAllPendingJobs()) {
            events.add("[job " + job.getId() + "] " + job.getService().getClassName());
            JobService service = (JobService) Robolectric.buildService(
                    Class.forName(job.getService().getClassName()).asSubclass(Service.class)).create().get();
            service.onStartJob(new JobParameters(null, null, job.getId(), job.getExtras(), new Bundle(), null, 0,
                    false, false, false, null, null, null));
            // A periodic job stays scheduled, so a later jobs step runs it again.
            if (!job.isPeriodic()) {
                js.cancel(job.getId());
            }
        }
    }

    private void tap(MainActivity activity, String name) {
        // tap:home uses the framework's home id; any other name goes through id, which throws on
        // an unknown name.
        int id = "home".equals(name) ? android.R.id.home : id(name);
        BottomNavigationView bottom = activity.findViewById(id("bottom_nav_view"));
        NavigationView nav = activity.findViewById(id("navigation_view"));
        // The bottom bar is tried first, then the drawer, then the options menu.
        if (bottom != null && bottom.getMenu().findItem(id) != null) {
            bottom.findViewById(id).performClick();
        } else if (nav != null && nav.getMenu().findItem(id) != null) {
            nav.getMenu().performIdentifierAction(id, 0);
        } else {
            shadowOf(activity).clickMenuItem(id);
        }
    }

    private void click(Activity activity, String text) {
        View v = find(roots(activity), text);
        if (v == null) {
            throw new IllegalArgumentException("nothing showing with text or id " + text);
        }
        // A view inside a list item is clicked as that item: the first AdapterView ancestor gets
        // performItemClick with the item's position and id.
        for (View child = v; child.getParent() instanceof View; child = (View) child.getParent()) {
            ViewParent parent = child.getParent();
            if (parent instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) parent;
                int pos = list.getPositionForView(child);
                list.performItemClick(child, pos, list.getItemIdAtPosition(pos));
                return;
            }
        }
        // Outside a list, the nearest clickable ancestor gets the click.
        View target = clickable(v);
        if (target.isEnabled()) { // a tap on a disabled view does nothing
            target.performClick();
        } else {
            events.add("[disabled] " + text);
        }
    }

    private static View clickable(View v) {
        View c = v;
        // Climbs parents until one is clickable; if none is, the original view comes back so
        // performClick still has a target.
        while (c != null && !c.isClickable() && c.getParent() instanceof View) {
            c = (View) c.getParent();
        }
        return c != null && c.isClickable() ? c : v;
    }

    /** The views that show: dialogs on top first, then the activity. */
    private List<View> roots(Activity activity) {
        List<View> roots = new ArrayList<>();
        for (Dialog d : dialogs()) {
            roots.add(d.getWindow().getDecorView());
        }
        roots.add(activity.getWindow().getDecorView());
        return roots;
    }

    private static List<Dialog> dialogs() {
        List<Dialog> shown = new ArrayList<>();
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d.isShowing()) {
                // Adding at index 0 reverses the shown order, so after dialogs A and B this gives
                // B, A.
                shown.add(0, d);
            }
        }
        return shown;
    }

    private View find(List<View> roots, String key) {
        // getIdentifier gives 0 when the key is no id name, and then only a text match can
        // succeed.
        int id = app.getResources().getIdentifier(key, "id", app.getPackageName());
        for (View root : roots) {
            View v = find(root, key, id);
            if (v != null) {
                return v;
            }
        }
        return null;
    }

    /** The showing view under v with that text or id. */
    public static View find(View v, String text, int id) {
        // Hidden subtrees are skipped; the search is depth-first in child order and the first view
        // whose id or full text matches wins.
        if (v.getVisibility() != View.VISIBLE) {
            return null;
        }
        if ((id != 0 && v.getId() == id) || (v instanceof TextView && text.contentEquals(((TextView) v).getText()))) {
            return v;
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                View found = find(g.getChildAt(i), text, id);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private int id(String name) {
        int id = app.getResources().getIdentifier(name, "id", app.getPackageName());
        if (id == 0) {
            throw new IllegalArgumentException("no R.id." + name);
        }
        return id;
    }

    private void placeWidget(String provider) throws Exception {
        ComponentName cn = new ComponentName(app, "com.mellaren.wificls.widget." + provider);
        ActivityInfo info = app.getPackageManager().getReceiverInfo(cn, PackageManager.GET_META_DATA);
        int layout = 0;
        // Reads the provider's XML from its meta-data and takes initialLayout from the first start
        // tag that has it.
        try (XmlResourceParser xml = app.getResources().getXml(info.metaData.getInt(AppWidgetManager.META_DATA_APPWIDGET_PROVIDER))) {
            while (layout == 0 && xml.next() != XmlResourceParser.END_DOCUMENT) {
                if (xml.getEventType() == XmlResourceParser.START_TAG) {
                    layout = xml.getAttributeResourceValue("http://schemas.android.com/apk/res/android", "initialLayout", 0);
                }
            }
        }
        @SuppressWarnings("unchecked")
        Class<? extends AppWidgetProvider> type = (Class<? extends AppWidgetProvider>) Class.forName(cn.getClassName());
        // Checked before createWidget, because afterwards the provider already has a widget.
        boolean first = AppWidgetManager.getInstance(app).getAppWidgetIds(cn).length == 0;
        // A second widget for the same provider replaces the map entry, so only the newest is
        // shown and tapped.
        widgets.put(provider, shadowOf(AppWidgetManager.getInstance(app)).createWidget(type, layout));
        if (first) {
            // The first widget of a provider also enables it, as the system tells the provider.
            app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_ENABLED).setComponent(cn));
        }
    }

    private View widgetView(int id) {
        View v = shadowOf(AppWidgetManager.getInstance(app)).getViewFor(id);
        // A fixed 480x240 layout gives the widget a size to click and draw, the same on every
        // call.
        v.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(240, View.MeasureSpec.EXACTLY));
        v.layout(0, 0, 480, 240);
        return v;
    }

    /** Runs the clock and the loopers for ms, giving worker threads real time too. */
    private static void idle(long ms) throws InterruptedException {
        // Runs ms/50 rounds, rounded up, each sleeping first and then moving the clock 50 ms:
        // idle(300) runs 6 rounds and idle(0) only the final idle.
        for (long t = 0; t < ms; t += 50) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void show(String step) throws Exception {
        Activity activity = controller.get();
        System.out.println("== " + step);
        System.out.println("[activity] " + texts(activity.getWindow().getDecorView()));
        save(activity.getWindow().getDecorView(), "activity");
        // The first dialog is saved as dialog, then below++ makes the next ones dialog2, dialog3.
        int below = 0; // dialog.png is the top one, dialog2.png... the ones below it
        for (Dialog d : dialogs()) {
            System.out.println("[dialog] " + texts(d.getWindow().getDecorView()));
            save(d.getWindow().getDecorView(), below++ == 0 ? "dialog" : "dialog" + below);
        }
        List<Toast> toasts = shadowOf(RuntimeEnvironment.getApplication()).getShownToasts();
        // For each toast added since the last show, the text of the latest toast is printed.
        for (; toastsSeen < toasts.size(); toastsSeen++) {
            System.out.println("[toast] " + ShadowToast.getTextOfLatestToast());
        }
        for (Map.Entry<String, Integer> w : widgets.entrySet()) {
            View v = widgetView(w.getValue());
            System.out.println("[widget " + w.getKey() + " #" + w.getValue() + "] " + texts(v));
            save(v, "widget-" + w.getKey());
        }
        for (String e : events) {
            System.out.println(e);
        }
        // Events are cleared after printing, so each heading lists only what happened during its
        // step.
        events.clear();
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        for (android.service.notification.StatusBarNotification n : nm.getActiveNotifications()) {
            Bundle x = n.getNotification().extras;
            System.out.println("[notification #" + n.getId() + "] " + x.get(Notification.EXTRA_TITLE) + " | "
                    + x.get(Notification.EXTRA_TEXT) + " | " + x.get(Notification.EXTRA_SUB_TEXT));
        }
        // Counting up after saving gives every file of one show the same number.
        shot++;
    }

    private static String texts(View v) {
        StringBuilder sb = new StringBuilder();
        texts(v, sb);
        return sb.toString();
    }

    private static void texts(View v, StringBuilder sb) {
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        // Empty texts are skipped, so only visible, non-empty text appears.
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            sb.append(" | ").append(((TextView) v).getText());
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                texts(g.getChildAt(i), sb);
            }
        }
    }

    private void save(View v, String what) throws Exception {
        // A view with no size yet can't be drawn into a bitmap, so it is skipped.
        if (v.getWidth() <= 0 || v.getHeight() <= 0) {
            return;
        }
        // run.out can redirect the output from target/run.
        File dir = new File(System.getProperty("run.out", "target/run"));
        dir.mkdirs();
        Bitmap bitmap = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
        // The white fill makes transparent areas come out white in the PNG.
        bitmap.eraseColor(Color.WHITE);
        v.draw(new Canvas(bitmap));
        // E.g. shot 3 of a dialog gives 03-dialog.png.
        try (FileOutputStream out = new FileOutputStream(new File(dir, String.format("%02d-%s.png", shot, what)))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
