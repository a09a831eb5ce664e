package com.mellaren.mylibrary.preferences;

/**
 * Two callbacks: one receives an integer index, the other a string key.
 */
@SuppressWarnings("ALL")
public interface ValueChangeListener {
    public void onIntChanged(int index);
    public void onStringChanged(String key);
}
