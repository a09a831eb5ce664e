// Stand-in for Google Play services GCM com.google.android.gms.gcm.GcmTaskService: the service that runs due tasks.
package com.google.android.gms.gcm;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

public abstract class GcmTaskService extends Service {
    public abstract int onRunTask(TaskParams params);

    /**
     * Never called here; the library calls it after the app is updated.
     */
    public void onInitializeTasks() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /** Called by the stand-in GcmNetworkManager: the service gets the app as its base, then runs the task. */
    final int runTask(Context base, String tag) {
        if (getBaseContext() == null) {
            attachBaseContext(base);
        }
        return onRunTask(new TaskParams(tag));
    }
}
