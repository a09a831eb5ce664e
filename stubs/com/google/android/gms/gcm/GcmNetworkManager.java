// Stand-in for Google Play services GCM com.google.android.gms.gcm.GcmNetworkManager: keeps the app's
// periodic tasks and, each time one is due, hands it to its service's onRunTask on a worker thread.
package com.google.android.gms.gcm;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;

public class GcmNetworkManager {
    private static GcmNetworkManager instance;

    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Map<String, Runnable> scheduled = new HashMap<>();

    private GcmNetworkManager(Context context) {
        this.context = context;
    }

    public static synchronized GcmNetworkManager getInstance(Context context) {
        if (instance == null || instance.context != context.getApplicationContext()) {
            instance = new GcmNetworkManager(context.getApplicationContext());
        }
        return instance;
    }

    public synchronized void schedule(Task task) {
        final String key = task.serviceName + "/" + task.tag;
        if (scheduled.containsKey(key)) {
            if (!task.updateCurrent) {
                return;
            }
            handler.removeCallbacks(scheduled.remove(key));
        }
        final String serviceName = task.serviceName;
        final String tag = task.tag;
        // Only a PeriodicTask can be scheduled here; another Task subclass throws
        // ClassCastException, while the library also takes a OneoffTask.
        final long periodMillis = ((PeriodicTask) task).periodSeconds * 1000L;
        Runnable due = new Runnable() {
            @Override
            public void run() {
                synchronized (GcmNetworkManager.this) {
                    if (scheduled.get(key) != this) {
                        return;
                    }
                    handler.postDelayed(this, periodMillis);
                }
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // Each run makes a new service object that never gets onCreate or
                            // onDestroy, unlike a service the system starts.
                            GcmTaskService service = (GcmTaskService) Class.forName(serviceName).newInstance();
                            service.runTask(context, tag);
                        } catch (ReflectiveOperationException e) {
                            throw new IllegalStateException("cannot start " + serviceName, e);
                        }
                    }
                }, "gcm-task-" + tag).start();
            }
        };
        scheduled.put(key, due);
        handler.postDelayed(due, periodMillis);
    }

    public synchronized void cancelTask(String tag, Class<? extends GcmTaskService> service) {
        Runnable due = scheduled.remove(service.getName() + "/" + tag);
        if (due != null) {
            handler.removeCallbacks(due);
        }
    }
}
