package com.mellaren.mylibrary.preferences;

/**
 * Callback receiving the key of the preference row that was clicked.
 */
@SuppressWarnings("ALL")
public interface StringValueListener {
    public void onValueChanged(String key);
}
