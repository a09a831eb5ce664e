/*
 * Callback receiving one int response code.
 */
package com.mellaren.mylibrary.iab;

@SuppressWarnings("ALL")
public interface ResponseCodeListener {
    public void onResponseCode(int responseCode);
}
