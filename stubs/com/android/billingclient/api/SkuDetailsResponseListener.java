package com.android.billingclient.api;

import java.util.List;

/** Stand-in for the billing library's product details listener. */
public interface SkuDetailsResponseListener {
    void onSkuDetailsResponse(int responseCode, List<SkuDetails> skuDetailsList);
}
