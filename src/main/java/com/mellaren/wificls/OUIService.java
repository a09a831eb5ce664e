/*
 * Downloads OUI prefix-to-vendor records newer than the last local row and inserts them through
 * NicProvider. A wakeful receiver starts it with an update action; onHandleIntent finds the
 * highest local id, downloads only above a fixed threshold, then always releases the wake lock.
 * downloadUpdate streams one JSON record per line into the provider, records the update time, and
 * always sends a local broadcast with the outcome and count. getLastRecordId is static so
 * MyTaskService can ask the server how many records lie past the same id.
 */
package com.mellaren.wificls;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;

import com.mellaren.wificls.activities.EventLogger;
import com.mellaren.wificls.discovery.NicProvider;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.GregorianCalendar;

import org.json.JSONException;
import org.json.JSONObject;

public class OUIService extends IntentService {

    /**
     * Set by onHandleIntent before downloadUpdate reads it to build the request.
     */
    long lastRecordId;

    public OUIService() {
        super("OuiService");
    }

    public static long getLastRecordId(Context context) {
        String[] projection = {"_id"};
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(NicProvider.companion.getNicTableUri(), projection,
                    null, null, null);
            // A null or empty cursor gives -1, which callers treat as having no records.
            if (cursor == null || cursor.getCount() < 1) return -1;
            // No sort order is passed, so the last row is whatever the provider returns last.
            if (!cursor.moveToLast()) return -1;
            int index = cursor.getColumnIndex("_id");
            long lastId = cursor.getLong(index);
            return lastId;
        } finally {
            if (cursor != null) cursor.close();
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (action != null) {
                lastRecordId = getLastRecordId(this);
                // An empty table gives -1, so an unfilled database never downloads here.
                if (action.equals("com.mellaren.wificls.update_action") && lastRecordId > 21500) {
                    downloadUpdate();
                }
            }
            // Releases the wake lock taken by OuiReceiver
            OuiReceiver.completeWakefulIntent(intent);
        }
    }

    private void downloadUpdate() {
        HttpURLConnection connection = null;
        BufferedReader reader = null;
        String jsonString;
        boolean updateResult = false;
        int numUpdated = 0;

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        try {
            URL url = new URL("http://www.vendor-db.example/android/nic_get_update_v2.php?id=" + lastRecordId);
            connection = (HttpURLConnection) url.openConnection();
            connection.setReadTimeout(3000);
            connection.setConnectTimeout(3000);
            connection.setRequestMethod("GET");
            connection.connect();

            if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                String line;
                // Each line is one JSON record with a prefix and its vendor
                while ((line = reader.readLine()) != null) {
                    jsonString = line;
                    JSONObject jObj = null;
                    jObj = new JSONObject(jsonString);
                    String oui = jObj.getString("prefix");
                    String vendor = jObj.getString("vendor");
                    ContentValues values = new ContentValues();
                    values.put("prefix", oui);
                    values.put("vendor", vendor);
                    getContentResolver().insert(NicProvider.companion.getNicTableUri(), values);
                    numUpdated++;
                }
                updateResult = true;
                // Reached only after every line parsed, so the timestamp marks a full update.
                prefs.edit().putLong(getString(R.string.oui_last_updated_key), new GregorianCalendar().getTimeInMillis()).apply();
                EventLogger.logEvent(this, "Db_Update", "" + numUpdated);
            }
        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        } finally {
            if (reader != null)
                try {
                    reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            if (connection != null)
                connection.disconnect();
            // Sent from finally so listeners always hear back, even after a network or parse
            // failure; for example, a failure after 40 inserts reports false and 40.
            Intent completed = new Intent("com.mellaren.wificls.completed_action");
            completed.putExtra("update_result", updateResult);
            completed.putExtra("num_records_updated", numUpdated);
            LocalBroadcastManager bm = LocalBroadcastManager.getInstance(this);
            bm.sendBroadcast(completed);
        }
    }
}
