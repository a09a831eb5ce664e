// Stand-in for Firebase Analytics' FirebaseAnalytics (com.google.firebase.analytics), which no registry
// serves. Events go to the log (tag "FA") instead of a server.
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import java.util.TreeMap;

public final class FirebaseAnalytics {

    private static FirebaseAnalytics instance;

    public static final class Event {
        public static final String SELECT_CONTENT = "select_content";

        private Event() {
        }
    }

    public static final class Param {
        public static final String CONTENT_TYPE = "content_type";
        public static final String ITEM_ID = "item_id";

        private Param() {
        }
    }

    private FirebaseAnalytics() {
    }

    /**
     * The context argument is ignored in this stub, while the library's getInstance uses it to set
     * up its analytics instance.
     */
    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new FirebaseAnalytics();
        }
        return instance;
    }

    public void logEvent(String name, Bundle params) {
        TreeMap<String, Object> values = new TreeMap<String, Object>();
        if (params != null) {
            for (String key : params.keySet()) {
                values.put(key, params.get(key));
            }
        }
        Log.i("FA", "event " + name + " " + values);
    }
}
