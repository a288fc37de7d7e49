package com.mopub.common;

/** Stand-in for the MoPub SDK's initialisation listener. */
public interface SdkInitializationListener {
    void onInitializationFinished();
}
