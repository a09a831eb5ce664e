/*
 * Registers the billing service that the app binds to, and returns the UnpaidBillingService
 * instance the app will get. The package manager shadow learns that the bind intent resolves to
 * the InAppBillingService component, and the application shadow is told to hand over the new
 * service object when that intent is bound. Call it before the app starts its billing.
 */
package com.mellaren.wificls;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import com.android.vending.billing.UnpaidBillingService;
import org.robolectric.RuntimeEnvironment;

/**
 * The Play Store's part for the start (RunApp) and the tests: makes the unpaid billing stand-in the service that
 * the app finds and binds to (action com.android.vending.billing.InAppBillingService.BIND, package
 * com.android.vending). Returns the stand-in, on which only a test's own call may add an owned item.
 */
public final class PlayStore {
    private PlayStore() {
    }

    public static UnpaidBillingService install() {
        Application app = RuntimeEnvironment.getApplication();
        // Both registrations are keyed on this intent, so its action and package must be the ones
        // the app binds with.
        Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        ComponentName name = new ComponentName("com.android.vending", "com.android.vending.billing.InAppBillingService");
        ResolveInfo info = new ResolveInfo();
        info.serviceInfo = new ServiceInfo();
        info.serviceInfo.packageName = name.getPackageName();
        info.serviceInfo.name = name.getClassName();
        // Without this entry, a package manager query for the bind intent finds no service.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(bind, info);
        UnpaidBillingService service = new UnpaidBillingService();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, name, service);
        return service;
    }
}
