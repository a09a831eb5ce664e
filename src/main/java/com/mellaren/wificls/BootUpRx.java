/*
 * Reacts to the boot-completed broadcast by scheduling the job through MyJobService; a null intent
 * or any other action does nothing.
 */
package com.mellaren.wificls;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public final class BootUpRx extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent != null ? intent.getAction() : null;
        if (action != null && action.equals(Intent.ACTION_BOOT_COMPLETED)) {
            MyJobService.Companion.scheduleJob(context);
        }
    }
}
