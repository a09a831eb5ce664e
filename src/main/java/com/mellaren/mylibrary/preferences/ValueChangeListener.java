package com.mellaren.mylibrary.preferences;

/**
 * Receives what a preference dialog reports: an int (a list position, a number or a colour) or a
 * string (an address).
 */
@SuppressWarnings("ALL")
public interface ValueChangeListener {
    public void onIntChanged(int value);
    public void onStringChanged(String value);
}
