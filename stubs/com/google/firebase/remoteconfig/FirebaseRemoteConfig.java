// Stand-in for Firebase Remote Config's FirebaseRemoteConfig (com.google.firebase.remoteconfig), which
// no registry serves. setDefaults(xmlResId) parses the <defaultsMap> XML of the application (found the
// way the library's default app finds it, as the running Application) and getBoolean answers from the
// defaults. There is no server: a fetch completes unsuccessfully on the main thread and fetches
// nothing, so activateFetched has nothing to activate and the defaults stay in effect.
package com.google.firebase.remoteconfig;

import android.app.ActivityThread;
import android.content.Context;
import android.content.res.XmlResourceParser;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

public class FirebaseRemoteConfig {

    private static final Pattern TRUE_REGEX = Pattern.compile("^(1|true|t|yes|y|on)$", Pattern.CASE_INSENSITIVE);
    private static FirebaseRemoteConfig instance;

    private final Context context;
    private final Map<String, String> defaults = new HashMap<String, String>();

    private FirebaseRemoteConfig(Context context) {
        this.context = context;
    }

    public static synchronized FirebaseRemoteConfig getInstance() {
        Context app = ActivityThread.currentApplication();
        if (instance == null || instance.context != app) {
            instance = new FirebaseRemoteConfig(app);
        }
        return instance;
    }

    /** The settings only tune fetching, and there is no server to fetch from. */
    public void setConfigSettings(FirebaseRemoteConfigSettings settings) {
    }

    public void setDefaults(int resourceId) {
        Map<String, String> parsed = new HashMap<String, String>();
        XmlResourceParser parser = context.getResources().getXml(resourceId);
        try {
            String tag = null, key = null, value = null;
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.START_TAG) {
                    tag = parser.getName();
                } else if (event == XmlPullParser.TEXT && tag != null) {
                    if (tag.equals("key")) key = parser.getText().trim();
                    else if (tag.equals("value")) value = parser.getText().trim();
                } else if (event == XmlPullParser.END_TAG) {
                    if (parser.getName().equals("entry") && key != null) {
                        parsed.put(key, value != null ? value : "");
                        key = null;
                        value = null;
                    }
                    tag = null;
                }
            }
        } catch (XmlPullParserException | IOException e) {
            Log.e("FirebaseRemoteConfig", "Defaults XML could not be parsed", e);
            return;
        } finally {
            parser.close();
        }
        defaults.clear();
        defaults.putAll(parsed);
    }

    public Task<Void> fetch(long cacheExpirationSeconds) {
        Log.i("FirebaseRemoteConfig", "fetch (cache " + cacheExpirationSeconds + " s): no server, fetch failed");
        return new FailedTask();
    }

    /** Nothing is ever fetched, so there is nothing to activate. */
    public boolean activateFetched() {
        return false;
    }

    public boolean getBoolean(String key) {
        String value = defaults.get(key);
        return value != null && TRUE_REGEX.matcher(value).matches();
    }

    /** The outcome of a fetch that had no server to reach: complete and unsuccessful. */
    private static final class FailedTask extends Task<Void> {
        private final Handler handler = new Handler(Looper.getMainLooper());

        @Override
        public boolean isSuccessful() {
            return false;
        }

        @Override
        public Task<Void> addOnCompleteListener(final OnCompleteListener<Void> listener) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onComplete(FailedTask.this);
                }
            });
            return this;
        }
    }
}
