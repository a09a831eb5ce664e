package com.mellaren.wificls;

/**
 * Base for rows kept in step by WifiUtils.syncList, which compares them by key.
 */
public class ListEntry {
    // Serves as the item's view type in the list adapters.
    private int key;

    public final int getKey() {
        return this.key;
    }

    public final void setKey(int key) {
        this.key = key;
    }
}
