package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for the billing library (1.x API), not the real client: it talks to no store. It
 * answers unpaid: no product is owned, has a price or can be bought, unless a test's own call
 * (setPrice, setOwned, letNextPurchaseSucceed) says so. Answers arrive on the main thread.
 */
public class BillingClient {

    public interface BillingResponse {
        int OK = 0;
        int USER_CANCELED = 1;
        int ITEM_ALREADY_OWNED = 7;
    }

    public interface SkuType {
        String INAPP = "inapp";
    }

    private static final Map<String, String> prices = new HashMap<>();
    private static final Set<String> owned = new HashSet<>();
    private static final Set<String> nextPurchaseSucceeds = new HashSet<>();

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final PurchasesUpdatedListener purchasesListener;

    private BillingClient(PurchasesUpdatedListener listener) {
        purchasesListener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public static class Builder {
        private PurchasesUpdatedListener listener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public BillingClient build() {
            return new BillingClient(listener);
        }
    }

    /** Test control: gives a product a price, or takes it away with null. */
    public static void setPrice(String sku, String price) {
        if (price == null) prices.remove(sku);
        else prices.put(sku, price);
    }

    /** Test control: makes a product owned or not owned. */
    public static void setOwned(String sku, boolean isOwned) {
        if (isOwned) owned.add(sku);
        else owned.remove(sku);
    }

    /** Test control: the next purchase of this product is paid. */
    public static void letNextPurchaseSucceed(String sku) {
        nextPurchaseSucceeds.add(sku);
    }

    /** Test control: back to unpaid, with no prices. */
    public static void reset() {
        prices.clear();
        owned.clear();
        nextPurchaseSucceeds.clear();
    }

    public void startConnection(final BillingClientStateListener listener) {
        // Always reports OK on the next main-looper turn and never calls
        // onBillingServiceDisconnected, unlike the library, which binds to Google Play's billing
        // service and can fail or lose it.
        mainHandler.post(() -> listener.onBillingSetupFinished(BillingResponse.OK));
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, final SkuDetailsResponseListener listener) {
        final List<SkuDetails> details = new ArrayList<>();
        for (String sku : params.getSkusList()) {
            if (prices.containsKey(sku)) {
                details.add(new SkuDetails(sku, prices.get(sku)));
            }
        }
        mainHandler.post(() -> listener.onSkuDetailsResponse(BillingResponse.OK, details));
    }

    /**
     * The type is ignored and every owned product is returned, unlike the library, which lists
     * only purchases of the type asked for.
     */
    public Purchase.PurchasesResult queryPurchases(String skuType) {
        List<Purchase> purchases = new ArrayList<>();
        for (String sku : owned) {
            purchases.add(new Purchase(sku));
        }
        return new Purchase.PurchasesResult(BillingResponse.OK, purchases);
    }

    public int launchBillingFlow(Activity activity, BillingFlowParams params) {
        final String sku = params.getSku();
        if (owned.contains(sku)) {
            return BillingResponse.ITEM_ALREADY_OWNED;
        }
        if (nextPurchaseSucceeds.remove(sku)) {
            owned.add(sku);
            final List<Purchase> bought = new ArrayList<>();
            bought.add(new Purchase(sku));
            mainHandler.post(() -> purchasesListener.onPurchasesUpdated(BillingResponse.OK, bought));
        } else {
            mainHandler.post(() -> purchasesListener.onPurchasesUpdated(BillingResponse.USER_CANCELED, null));
        }
        return BillingResponse.OK;
    }

    public void consumeAsync(final String purchaseToken, final ConsumeResponseListener listener) {
        owned.remove(Purchase.skuOf(purchaseToken));
        mainHandler.post(() -> listener.onConsumeResponse(BillingResponse.OK, purchaseToken));
    }
}
