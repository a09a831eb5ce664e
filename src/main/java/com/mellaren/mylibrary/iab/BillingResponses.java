/*
 * Turns the RESPONSE_CODE value of a billing result Bundle into an int and maps codes to short
 * texts that BillingHelper adds to its error messages.
 */
package com.mellaren.mylibrary.iab;

import android.os.Bundle;

@SuppressWarnings("ALL")
public final class BillingResponses {

    /**
     * A null bundle or missing key counts as 0. An Integer is used as is and a Long is narrowed to
     * int; any other type gives 6. For example, a Long 7 returns 7.
     */
    public static final int getResponseCode(Bundle bundle) {
        int response;
        Object o = bundle == null ? null : bundle.get("RESPONSE_CODE");
        if (o == null) {
            response = 0;
        } else {
            if (o instanceof Integer) {
                response = (int) o;
            } else if (o instanceof Long) {
                response = (int) ((long) o);
            } else {
                response = 6;//Unknown Response Code
            }
        }

        return response;
    }

    /**
     * Code 0 maps to an empty string, so a message built from it is just its tag. Codes outside 0
     * to 8 give "Unknown Error".
     */
    public static final String getResponseMessage(int response) {
        String msg = "";
        switch (response) {
            case 0:
                msg = "";
                break;
            case 1:
                msg = "User Cancelled";
                break;
            case 2:
                msg = "Check Network Connection";
                break;
            case 3:
                msg = "Billing Unavailable";
                break;
            case 4:
                msg = "Item Unavailable";
                break;
            case 5:
                msg = "Developer Error";
                break;
            case 6:
                msg = "Result Error";
                break;
            case 7:
                msg = "Already Owned";
                break;
            case 8:
                msg = "Item not Owned";
                break;
            default:
                msg = "Unknown Error";
                break;
        }
        return msg;
    }
}
