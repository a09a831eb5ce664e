// Stand-in for Google Play services GCM com.google.android.gms.gcm.Task: a scheduled task's tag and service.
package com.google.android.gms.gcm;

public abstract class Task {
    final String tag;
    final String serviceName;
    final boolean updateCurrent;

    Task(String tag, String serviceName, boolean updateCurrent) {
        this.tag = tag;
        this.serviceName = serviceName;
        this.updateCurrent = updateCurrent;
    }
}
