package com.mellaren.mylibrary.preferences;

/**
 * Callback receiving the new string value on each change.
 */
@SuppressWarnings("ALL")
public interface StringValueListener {
    public void onValueChanged(String value);
}
