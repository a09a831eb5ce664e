/*
 * Supplies the ordering used when the device list is sorted: compare casts both raw objects to
 * DiscoveryAdapter.Item and hands them to compareDevices, so any other type passed in throws
 * ClassCastException.
 */
package com.mellaren.wificls.discovery;

import android.text.TextUtils;

import com.mellaren.wificls.WifiUtils2;

import java.util.Comparator;

public final class DeviceComparator implements Comparator
{
    DeviceComparator() { }

    // orders device items of the same group and network by IP address
    public int compareDevices(DiscoveryAdapter.Item lhs, DiscoveryAdapter.Item rhs) {
        // Every other pair compares as equal, so the stable Collections.sort leaves headers and
        // group order where the list builder put them.
        if(lhs.getKey() == 0 && rhs.getKey() == 0 &&
            lhs.getRank() == rhs.getRank() && TextUtils.equals(lhs.getSsid(), rhs.getSsid()))

        {
            long l = WifiUtils2.INSTANCE.ipToLong(lhs.getIpAddress());
            long r = WifiUtils2.INSTANCE.ipToLong(rhs.getIpAddress());
            if(l < r) return -1;
            else if(l > r) return 1;
            else return 0;
        }
        else return 0;
    }

    @Override
    public int compare(Object lhs, Object rhs) {
        return compareDevices((DiscoveryAdapter.Item) lhs, (DiscoveryAdapter.Item) rhs);
    }
}
