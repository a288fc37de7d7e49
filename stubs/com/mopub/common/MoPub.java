package com.mopub.common;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.mopub.common.privacy.PersonalInfoManager;

/**
 * Stand-in for the MoPub ad SDK, not the real one: it shows no ads and asks no server.
 * Initialising records the SDK as initialised and reports back on the main thread.
 */
public class MoPub {
    private static boolean initialized;
    private static PersonalInfoManager personalInfoManager = new PersonalInfoManager();

    public static boolean isSdkInitialized() {
        return initialized;
    }

    public static void initializeSdk(Context context, SdkConfiguration configuration,
                                     final SdkInitializationListener listener) {
        new Handler(Looper.getMainLooper()).post(() -> {
            initialized = true;
            listener.onInitializationFinished();
        });
    }

    public static PersonalInfoManager getPersonalInformationManager() {
        return personalInfoManager;
    }

    /** Test control: an SDK that was never initialised and knows nothing. */
    public static void reset() {
        initialized = false;
        personalInfoManager = new PersonalInfoManager();
    }
}
