package com.android.billingclient.api;

/** Stand-in for the billing library's consume listener. */
public interface ConsumeResponseListener {
    void onConsumeResponse(int responseCode, String purchaseToken);
}
