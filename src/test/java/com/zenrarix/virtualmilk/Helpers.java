/*
 * Resets process-wide state before each test: BillingClient and MoPub through their reset calls,
 * and BillingManager's private static instance by reflection.
 */
package com.zenrarix.virtualmilk;

import com.android.billingclient.api.BillingClient;
import com.mopub.common.MoPub;
import com.zenrarix.virtualmilk.setup.BillingManager;

import java.lang.reflect.Field;

/** Clears what outlives a test: the app's singletons and the stand-ins' test settings. */
public class Helpers {

    public static void resetApp() {
        BillingClient.reset();
        MoPub.reset();
        try {
            // The field is looked up by name, so renaming it makes every setUp fail with an
            // AssertionError.
            Field instance = BillingManager.class.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
