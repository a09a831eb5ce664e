/*
 * Logs a Firebase Analytics select-content event through one shared instance, putting the content
 * type and, only when it is non-null, the item id into the event's parameter bundle.
 */
package com.mellaren.mylibrary;

import android.content.Context;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

public final class Analytics {


    private Analytics() {
    }


    public static final Analytics instance = new Analytics();


    public final void logContentSelect(Context context, String content_type, String item_id) {
        Bundle params = new Bundle();
        params.putString(FirebaseAnalytics.Param.CONTENT_TYPE, content_type);
        if(item_id != null) {
            params.putString(FirebaseAnalytics.Param.ITEM_ID, item_id);
        }
        FirebaseAnalytics.getInstance(context).logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, params);
    }

}
