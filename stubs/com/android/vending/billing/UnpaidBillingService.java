// Stand-in for the Play Store's billing service behind IInAppBillingService, which no registry serves.
// It answers as for a user who has paid nothing: billing API 3 is supported, nothing is owned, and a
// buy request is refused (item unavailable), so no purchase completes. An owned item exists only when
// a caller adds one with addOwnedItem (a test's own call); nothing in the app does.
package com.android.vending.billing;

import android.os.Bundle;

import java.util.ArrayList;

public final class UnpaidBillingService extends IInAppBillingService.Stub {

    private static final int RESULT_OK = 0;
    private static final int RESULT_BILLING_UNAVAILABLE = 3;
    private static final int RESULT_ITEM_UNAVAILABLE = 4;

    private final ArrayList<String[]> owned = new ArrayList<String[]>();

    /** Adds an owned item of the given type ("inapp" or "subs") with its purchase data and signature. */
    public synchronized void addOwnedItem(String type, String sku, String purchaseData, String signature) {
        owned.add(new String[] { type, sku, purchaseData, signature });
    }

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) {
        return apiVersion == 3 && ("inapp".equals(type) || "subs".equals(type)) ? RESULT_OK : RESULT_BILLING_UNAVAILABLE;
    }

    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        Bundle bundle = new Bundle();
        bundle.putInt("RESPONSE_CODE", RESULT_ITEM_UNAVAILABLE);
        return bundle;
    }

    @Override
    public synchronized Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        ArrayList<String> skus = new ArrayList<String>();
        ArrayList<String> data = new ArrayList<String>();
        ArrayList<String> signatures = new ArrayList<String>();
        for (String[] item : owned) {
            if (item[0].equals(type)) {
                skus.add(item[1]);
                data.add(item[2]);
                signatures.add(item[3]);
            }
        }
        Bundle bundle = new Bundle();
        bundle.putInt("RESPONSE_CODE", isBillingSupported(apiVersion, packageName, type));
        bundle.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
        bundle.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
        bundle.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        return bundle;
    }
}
