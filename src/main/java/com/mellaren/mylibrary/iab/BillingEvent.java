/*
 * Carries an int code and a message that BillingHelper posts on EventBus and dispatches on by
 * code.
 */
package com.mellaren.mylibrary.iab;

@SuppressWarnings("ALL")
public final class BillingEvent {
    public BillingEvent(int code, String message) {
        this.code = code;
        this.message = message;
    }

    private int code;
    private String message;

    public final int getCode() {
        return this.code;
    }

    public final String getMessage() {
        return this.message;
    }
}
