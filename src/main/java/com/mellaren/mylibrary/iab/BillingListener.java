/*
 * Callbacks through which BillingHelper reports success, failure, coded errors and messages.
 */
package com.mellaren.mylibrary.iab;

@SuppressWarnings("ALL")
public interface BillingListener {
    public void onMessage(String message);
    public void onError(String errorCode, String errorMessage);
    public void onSuccess();
    public void onFailure();
}
