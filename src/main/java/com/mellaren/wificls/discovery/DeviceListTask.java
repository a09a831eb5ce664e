/*
 * Builds the discovery screen's item list off the main thread and hands it back through a
 * callback. buildDeviceList queries DiscoveryProvider twice, first for rows with current=1 and
 * then for current=0 sorted by ssid. It adds a header item (key 1) at each change of network name,
 * followed by device items (key 0), or a header plus a key-2 "no devices" item when a query
 * returns nothing. The list is sorted with DeviceComparator inside doInBackground, and
 * onPostExecute delivers it on the main thread to the callback given at construction.
 */
package com.mellaren.wificls.discovery;

import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.provider.BaseColumns;

import com.mellaren.wificls.R;

import java.util.ArrayList;
import java.util.Collections;

public final class DeviceListTask extends AsyncTask<Void, Void, ArrayList<DiscoveryAdapter.Item>> {

    private final Context context;
    private final DeviceListCallback callback;

    public interface DeviceListCallback {
        void onDevicesLoaded(ArrayList<DiscoveryAdapter.Item> list);
    }

    /**
     * callback may be null; the list is then still built but dropped in onPostExecute.
     */
    public DeviceListTask(DeviceListCallback callback, Context context) {
        super();
        this.callback = callback;
        this.context = context;
    }

    private final ArrayList<DiscoveryAdapter.Item> buildDeviceList() {
        ArrayList<DiscoveryAdapter.Item> list = new ArrayList<DiscoveryAdapter.Item>();
        // temp holds the network name of the last header added and is compared with each row's
        // ssid to decide when a new header is needed.
        String temp = "";
        {
            final String[] args = {Integer.toString(1)};
            // No sort order is given here, so header breaks follow the order in which the provider
            // returns the rows; the current flag is passed as the string selection argument "1".
            final Cursor cursor = context.getContentResolver().query(DiscoveryProvider.Companion.getContentUri(), projection,
                    "current=?", args, null);

            if(cursor != null && cursor.getCount() > 0 && cursor.moveToFirst())
            {
                // For example, rows with ssids A, A, B yield header A, two devices, header B, one
                // device, and each header carries the current-devices title string.
                do {
                    final String s = cursor.getString(cursor.getColumnIndex("ssid"));
                    if(!temp.equals(s))
                    {
                        temp = s;
                        list.add(new DiscoveryAdapter.Item(1,
                                -1, 1,
                                context.getString(R.string.disc_current_devices), temp, "", "", "", ""));
                    }

                    int current = cursor.getInt(cursor.getColumnIndex("current"));
                    int item_type = cursor.getInt(cursor.getColumnIndex("item_type"));
                    String ip = cursor.getString(cursor.getColumnIndex("ip"));
                    String mac = cursor.getString(cursor.getColumnIndex("mac"));
                    String name = cursor.getString(cursor.getColumnIndex("name"));
                    String vendor = cursor.getString(cursor.getColumnIndex("vendor"));

                    list.add(new DiscoveryAdapter.Item(0,
                            item_type, current, "", temp, ip, mac, name, vendor));
                } while (cursor.moveToNext());
            }
            else
            {
                // An empty or failed query still yields a header and a key-2 placeholder, so the
                // section is always present in the list.
                list.add(new DiscoveryAdapter.Item(1,
                        -1, 1,
                        context.getString(R.string.disc_current_devices), "", "", "", "", ""));
                list.add(new DiscoveryAdapter.Item(2,
                        -1, 1,
                        context.getString(R.string.disc_no_devices), "", "", "", "", ""));
            }

            if (cursor != null) {cursor.close();}
        }
        {
            // Reset so the first recent group gets its own header even when its ssid equals the
            // last current group's.
            temp = "";
            String[] args = {Integer.toString(0)};
            // Sorting by ssid keeps each network's recent rows together, so each network gets
            // exactly one header.
            Cursor cursor = context.getContentResolver().query(DiscoveryProvider.Companion.getContentUri(), projection,
                    "current=?", args, "ssid");

            if(cursor != null && cursor.getCount() > 0 && cursor.moveToFirst())
            {
                do {
                    String temps = cursor.getString(cursor.getColumnIndex("ssid"));
                    // Recent rows with a null ssid are skipped entirely.
                    if(temps != null)
                    {
                        if (!temp.equals(temps))
                        {
                            temp = temps;
                            list.add(new DiscoveryAdapter.Item(1,
                                    -1, 0,
                                    context.getString(R.string.disc_recent_devices), temp, "", "", "", ""));
                        }

                        int current = cursor.getInt(cursor.getColumnIndex("current"));
                        int item_type = cursor.getInt(cursor.getColumnIndex("item_type"));
                        String ip = cursor.getString(cursor.getColumnIndex("ip"));
                        String mac = cursor.getString(cursor.getColumnIndex("mac"));
                        String name = cursor.getString(cursor.getColumnIndex("name"));
                        String vendor = cursor.getString(cursor.getColumnIndex("vendor"));

                        list.add(new DiscoveryAdapter.Item(0,
                                item_type, current, "", temp, ip, mac, name, vendor));
                    }
                } while (cursor.moveToNext());
            }
            else
            {
                list.add(new DiscoveryAdapter.Item(1,
                        -1, 0,
                        context.getString(R.string.disc_recent_devices), "", "", "", "", ""));
                list.add(new DiscoveryAdapter.Item(2,
                        -1, 0, context.getString(R.string.disc_no_devices), "", "", "", "", ""));
            }
            if(cursor != null) {cursor.close();}
        }
        // Sorting after both sections are built only reorders device rows within one section and
        // network; all other pairs compare equal and keep their place.
        sortDevices(list);
        return list;
    }

    private void sortDevices(ArrayList<DiscoveryAdapter.Item> list) {
        Collections.sort(list, new DeviceComparator());
    }


    /**
     * Columns are read by name through getColumnIndex, so their order here does not matter.
     */
    private static String[] projection = {
            BaseColumns._ID,
            "item_type",
            "current",
            "ssid",
            "ip",
            "mac",
            "name",
            "vendor"};

    /**
     * Runs on AsyncTask's worker thread, which keeps the provider queries off the main thread.
     */
    @Override
    protected ArrayList<DiscoveryAdapter.Item> doInBackground(Void... temp)
    {
        return buildDeviceList();
    }

    @Override
    protected void onPostExecute(ArrayList<DiscoveryAdapter.Item> list)
    {
        DeviceListCallback localCallback = callback;
        if (localCallback != null) {
            localCallback.onDevicesLoaded(list);
        }
    }
}
