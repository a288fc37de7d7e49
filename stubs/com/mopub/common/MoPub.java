package com.mopub.common;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.mopub.common.privacy.PersonalInfoManager;

/**
 * Stand-in for the MoPub ad SDK, not the real one: it shows no ads and asks no server.
 * Initialising records the SDK as initialised and reports back on the main thread, at once unless
 * a test's own call delays it.
 */
public class MoPub {
    private static boolean initialized;
    private static long initializationDelay;
    private static PersonalInfoManager personalInfoManager = new PersonalInfoManager();

    public static boolean isSdkInitialized() {
        return initialized;
    }

    public static void initializeSdk(Context context, SdkConfiguration configuration,
                                     final SdkInitializationListener listener) {
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            initialized = true;
            listener.onInitializationFinished();
        }, initializationDelay);
    }

    public static PersonalInfoManager getPersonalInformationManager() {
        return personalInfoManager;
    }

    /** Test control: a slow SDK, that reports back this long after initialising starts. */
    public static void setInitializationDelay(long millis) {
        initializationDelay = millis;
    }

    /** Test control: an SDK that was never initialised, knows nothing and answers at once. */
    public static void reset() {
        initialized = false;
        initializationDelay = 0;
        personalInfoManager = new PersonalInfoManager();
    }
}
