/*
 * Binds to the in-app billing service in the com.android.vending package, checks that billing is
 * supported, starts a PurchaseThread and reports outcomes to a BillingListener. start registers
 * the helper with the default EventBus and binds. onServiceConnected either starts the thread or
 * posts a BillingEvent. Every BillingEvent posted on that bus while registered comes back through
 * onMessageEvent, which maps its code to listener calls or disconnect. The purchase result arrives
 * separately: the host activity must forward its results to onActivityResult, which checks the
 * response code, signature, product id and payload. The connected flag is static and is read and
 * written through the shared ConnectionState.
 */
package com.mellaren.mylibrary.iab;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.IBinder;
import android.os.RemoteException;

import com.android.vending.billing.IInAppBillingService;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

@SuppressWarnings("ALL")
public final class BillingHelper {

    private final Context context;
    private final String publicKey;
    private final String devPayload;
    /**
     * Static, so one flag is shared by every BillingHelper instance; ConnectionState and
     * disconnect both write it.
     */
    private volatile static boolean connected;
    private IInAppBillingService billingService = null;
    /**
     * Set by start and handed to the PurchaseThread once the service connects; purchaseType
     * defaults to "subs".
     */
    private boolean subscription;
    private String purchaseType = "subs";
    private BillingListener listener;
    /**
     * The only ConnectionState instance, since its constructor is private; it gives outside code
     * access to the static connected flag.
     */
    public static final ConnectionState connectionState = new ConnectionState();

    public static final class ConnectionState {
        private ConnectionState() {
        }

        public final void setConnected(boolean connected) {
            BillingHelper.connected = connected;
        }

        public final boolean isConnected() {
            return BillingHelper.connected;
        }
    }

    public BillingHelper(Context context, String publicKey, String devPayload) {
        this.context = context;
        this.publicKey = publicKey;
        this.devPayload = devPayload;
    }

    private final ServiceConnection serviceConnection = new ServiceConnection() {

        // Runs after bindService connects. isBillingSupported is called with 3 and "inapp". A
        // result of 0 starts the purchase thread with the values stored by start. Any other result
        // posts event code 1, which onMessageEvent turns into disconnect followed by onFailure and
        // onError.
        public void onServiceConnected(ComponentName name, IBinder service) {
            connectionState.setConnected(true);
            billingService = IInAppBillingService.Stub.asInterface(service);
            final String pkgName = context.getPackageName();
            int response;
            try {
                if (billingService != null) {
                    response = billingService.isBillingSupported(3, pkgName, "inapp");
                    if (response == 0) {
                        new PurchaseThread(context, billingService, publicKey, devPayload, subscription, purchaseType).start();
                    } else {
                        EventBus.getDefault().post(new BillingEvent(1, BillingResponses.getResponseMessage(response) + "[Connect]"));
                    }
                } else {
                    EventBus.getDefault().post(new BillingEvent(1, "mService Null [Connect]"));
                }
            } catch (RemoteException e) {
                // A RemoteException posts the same code 1 event as a null service, so both paths
                // end in disconnect.
                EventBus.getDefault().post(new BillingEvent(1, "mService Null [Connect]"));
            }
        }

        public void onServiceDisconnected(ComponentName name) {
            billingService = null;
            connectionState.setConnected(false);
        }
    };

    /**
     * Unregisters from EventBus first so no further events reach this helper, then unbinds only if
     * a service was obtained. The IllegalArgumentException that unbindService throws for a
     * connection that is not bound is swallowed. Clearing the static flag affects every instance.
     */
    public final void disconnect() {
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
        try {
            if (billingService != null)
                context.unbindService(serviceConnection);
        } catch (IllegalArgumentException e) {
        }
        billingService = null;
        connected = false;
    }

    public final void setListener(BillingListener listener) {
        this.listener = listener;
    }

    public final void start(boolean subscription) {
        start(subscription, "subs");
    }

    /**
     * Registers with EventBus before binding so that events posted from onServiceConnected reach
     * onMessageEvent. The intent is bound only if queryIntentServices finds a matching service.
     * Otherwise, or if binding throws NullPointerException or IllegalArgumentException, a code 1
     * event is posted, leading to disconnect and the listener's failure calls.
     */
    public final void start(boolean subscription, String purchaseType) {
        try {
            if (!EventBus.getDefault().isRegistered(this)) {
                EventBus.getDefault().register(this);
            }
            this.subscription = subscription;
            this.purchaseType = purchaseType;
            Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
            serviceIntent.setPackage("com.android.vending");
            final PackageManager packageManager = context.getPackageManager();
            List<ResolveInfo> list = packageManager.queryIntentServices(serviceIntent, 0);
            if (!list.isEmpty()) {
                context.bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
            } else {
                EventBus.getDefault().post(new BillingEvent(1, "No Service Intent [Start]"));
            }
        } catch (NullPointerException e) {
            EventBus.getDefault().post(new BillingEvent(1, "Null Pointer Exception [Start]"));
        } catch (IllegalArgumentException e) {
            EventBus.getDefault().post(new BillingEvent(1, "Illegal Argument Exception [Start]"));
        }
    }

    /**
     * Returns false only for request codes other than 101; every 101 result is consumed, and null
     * data notifies nobody. A non-zero response reports onFailure and onError("purchase_fail").
     * Success needs RESULT_OK, both extras and a true verifyPurchase, then a productId of
     * sub_premium_1y and a developerPayload equal to the constructor's. Any other verified
     * purchase returns true with no callback.
     */
    public final boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != 101) {
            return false;
        }
        if (data == null) {
            return true;
        }

        // A missing RESPONSE_CODE extra counts as 0, so such a result goes on to the signature
        // check.
        final int response = BillingResponses.getResponseCode(data.getExtras());
        if (response != 0) {
            if (listener != null)
                listener.onFailure();
            if (listener != null)
                listener.onError("purchase_fail", BillingResponses.getResponseMessage(response) + "[Receive]");
            return true;
        }

        final String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
        final String dataSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");
        boolean purchaseState = false;
        if (resultCode == Activity.RESULT_OK && purchaseData != null && dataSignature != null)
            purchaseState = Security.Companion.verifyPurchase(publicKey, purchaseData, dataSignature);
        if (!purchaseState) return true;
        try {
            JSONObject jo = new JSONObject(purchaseData);
            String sku = jo.getString("productId");
            // optString gives an empty string when the field is absent, so a missing payload never
            // equals a non-empty devPayload.
            String dPay = jo.optString("developerPayload");
            if (sku.equals("sub_premium_1y") && dPay.equals(devPayload)) {
                if (listener != null)
                    listener.onSuccess();
                if (listener != null)
                    listener.onMessage("Premium Features Unlocked!");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return true;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public final void onMessageEvent$ML_release(BillingEvent event) {
        switch (event.getCode()) {
            case 0:
                if (listener != null) {
                    if (listener != null)
                        listener.onSuccess();
                }
                break;
            case 1:
                disconnect();
                if (listener != null) {
                    if (listener != null)
                        listener.onFailure();
                    if (listener != null)
                        listener.onError("billing_fail", event.getMessage());
                }
                break;
            case 2:
                if (listener != null) {
                    if (listener != null) listener.onFailure();
                }
                break;
            case 3:
                disconnect();
                break;
        }
    }
}
