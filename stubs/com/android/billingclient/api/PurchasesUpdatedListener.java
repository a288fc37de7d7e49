package com.android.billingclient.api;

import java.util.List;

/** Stand-in for the billing library's purchase result listener. */
public interface PurchasesUpdatedListener {
    void onPurchasesUpdated(int responseCode, List<Purchase> purchases);
}
