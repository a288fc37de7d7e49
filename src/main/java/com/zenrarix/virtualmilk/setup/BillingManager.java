/*
 * Wraps the billing client for one in-app product, the remove-ads SKU, and reports results to a
 * single ActivityCallback listener. One process-wide instance is created on the first getInstance
 * call. startConnection connects and, on success, refreshes the cached price text and checks owned
 * purchases. State is kept mostly in one private SharedPreferences file: the purchase time that
 * hasRemovedAds tests, the last price text, and when that text was fetched. Callbacks fire from
 * setup, price queries and the purchase flow, so the listener must be set before startConnection
 * to hear the setup result.
 */
package com.zenrarix.virtualmilk.setup;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.zenrarix.virtualmilk.AppLog;

import java.util.ArrayList;
import java.util.List;

public class BillingManager implements PurchasesUpdatedListener {

    /**
     * The Activity given to the first getInstance call; it stays the context for billing flows and
     * preferences even after later callers set their own listener.
     */
    private Activity activity;
    private ActivityCallback listener;
    private BillingClient billingClient;
    private static BillingManager instance;
    /**
     * True only between a successful setup and a disconnect; launchPurchase, checkPurchases and
     * the store query in checkPrize do nothing while it is false.
     */
    private boolean setupFinished = false;
    /**
     * Cached price text for the remove-ads SKU, seeded from SharedPreferences in the constructor
     * and replaced after each store query.
     */
    private String prizeText = null;

    private BillingManager(Activity parentActivity) {
        billingClient = BillingClient.newBuilder(parentActivity)
                .setListener(this)
                .build();
        activity = parentActivity;
        prizeText = getSavedPrize(activity);
    }

    /**
     * Not synchronized; later calls return the first instance and ignore their argument.
     */
    public static BillingManager getInstance(Activity parentActivity) {
        if (instance == null) {
            AppLog.log("[Billing] Creating Billing instance...");
            instance = new BillingManager(parentActivity);
        }

        return instance;
    }

    public void setListener(ActivityCallback callback) {
        listener = callback;
    }

    public boolean isSetupFinished() {
        return setupFinished;
    }

    /**
     * Reads SharedPreferences on each call rather than prizeText, so it returns the last saved
     * text, or null if none was ever saved.
     */
    public String getPrize() {
        return getSavedPrize(activity);
    }

    /**
     * True only when a positive purchase time is stored and lies in the past; the default
     * Long.MIN_VALUE, stored when no purchase is found, gives false. For example, a stored time
     * ahead of the device clock gives false until the clock passes it.
     */
    public static boolean hasRemovedAds(Context c) {
        long savedTime = getPurchaseTime(c);
        AppLog.log("[Billing] Checking in memory if ads were bought. time="+ savedTime + " time < System.currentTimeMillis() ?"+(savedTime < System.currentTimeMillis()));
        return savedTime != Long.MIN_VALUE
                && savedTime > 0
                && savedTime < System.currentTimeMillis();
    }

    public void startConnection() {
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(int responseCode) {
                AppLog.log("[Billing] Billing setup finished with code " + responseCode);
                if (responseCode == BillingClient.BillingResponse.OK) {
                    AppLog.log("[Billing] Billing connected");
                    setupFinished = true;
                    checkPrize();
                    // false means an owned remove-ads purchase is found and recorded but not
                    // consumed.
                    checkPurchases(false);
                    if (listener != null) {
                        listener.onBillingReady();
                        return;
                    }
                } else if (listener != null) {
                    listener.onBillingSetupFailed();
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                // A disconnect only clears the flag; later calls stay no-ops until startConnection
                // runs and succeeds again.
                setupFinished = false;
            }
        });
    }

    public void launchPurchase(String sku) {
        if (setupFinished) {
            AppLog.log("[Billing] Starting purchase flow...");
            BillingFlowParams flowParams = BillingFlowParams.newBuilder()
                    .setSku(sku)
                    .setType(BillingClient.SkuType.INAPP)
                    .build();
            // The code reports only whether the flow started; the purchase outcome arrives later
            // through onPurchasesUpdated.
            int responseCode = billingClient.launchBillingFlow(activity, flowParams);
            AppLog.log("[Billing] Starting purchase flow response code=" + responseCode);
            if (responseCode == BillingClient.BillingResponse.ITEM_ALREADY_OWNED) {
                // Already owned: treat it as a successful purchase
                handlePurchase(null);
            }
        }
    }


    @Override
    public void onPurchasesUpdated(int responseCode, List<Purchase> purchases) {
        AppLog.log("[Billing] onPurchase responseCode=" + responseCode);
        // ITEM_ALREADY_OWNED counts like OK; any other code, or a null list, is reported as
        // onPurchaseFailed.
        if ((responseCode == BillingClient.BillingResponse.OK || responseCode == BillingClient.BillingResponse.ITEM_ALREADY_OWNED) && purchases != null) {
            for (Purchase purchase : purchases) {
                handlePurchase(purchase);
            }
        } else {
            AppLog.log("[Billing] onPurchase failed.");
            if (listener != null) {
                listener.onPurchaseFailed();
            }
        }
    }

    private void handlePurchase(Purchase purchase) {
        // Stores the current time as the purchase time; since hasRemovedAds needs a time strictly
        // in the past, it becomes true from the next millisecond on.
        recordPurchaseTime();
        if (listener != null) {
            listener.onPurchaseSucceeded();
        }
    }

    private void recordPurchaseTime() {
        long now = System.currentTimeMillis();
        savePurchaseTime(activity, now);
    }

    private void checkPrize() {
        AppLog.log("[Billing] Checking prize. _removeAdsPrize = " + prizeText + " needToUpdatePrize() ? " + isPrizeStale());
        // Queries the store only when connected and the cached text is missing or older than a
        // day; otherwise a cached text is passed straight to the listener.
        if (setupFinished && (prizeText == null || isPrizeStale())) {

            List<String> skuList = new ArrayList<> ();
            skuList.add("com.zenrarix.virtualmilk.purchase.removeads");
            SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
            params.setSkusList(skuList).setType(BillingClient.SkuType.INAPP);
            billingClient.querySkuDetailsAsync(params.build(),
                    new SkuDetailsResponseListener() {
                        @Override
                        public void onSkuDetailsResponse(int responseCode, List<SkuDetails> skuDetailsList) {
                            // Process the result.
                            if (responseCode == BillingClient.BillingResponse.OK && skuDetailsList != null) {
                                // Only the remove-ads entry is used; its price text is cached,
                                // saved with the fetch time and sent to the listener.
                                for (SkuDetails skuDetails : skuDetailsList) {
                                    String sku = skuDetails.getSku();
                                    String price = skuDetails.getPrice();
                                    if ("com.zenrarix.virtualmilk.purchase.removeads".equals(sku)) {
                                        prizeText = price;
                                        AppLog.log("[Billing] Prize is "+prizeText);
                                        // Saving the fetch time restarts the one-day staleness
                                        // window.
                                        saveLastPrizeCheck(activity);
                                        savePrize(activity, prizeText);
                                        if (listener != null) {
                                            listener.onPrizeUpdate(prizeText);
                                        }
                                    }
                                }
                            }
                        }
                    });
        }
        else if (prizeText != null && listener != null) {
            listener.onPrizeUpdate(prizeText);
        }
    }

    private boolean isPrizeStale() {
        // Stale once more than 86,400,000 ms (24 hours) have passed since the last saved fetch;
        // with no saved fetch the stored time reads 0, so the text always counts as stale.
        return System.currentTimeMillis() - getLastPrizeCheck(activity) > 1000*60*60*24;
    }

    /**
     * Synchronously queries cached in-app purchases. Finding the remove-ads SKU reports
     * onAlreadyOwned and records a purchase time if none is stored. Not finding it stores
     * Long.MIN_VALUE, which makes hasRemovedAds false, and reports onNotOwned. With showPrize true
     * the owned purchase is also consumed.
     */
    public void checkPurchases(boolean showPrize) {
        AppLog.log("[Billing] Checking bought items...");
        if (setupFinished) {
            Purchase.PurchasesResult purchasesResult;

            purchasesResult = billingClient.queryPurchases(BillingClient.SkuType.INAPP);

            if (purchasesResult.getResponseCode() == BillingClient.BillingResponse.OK) {
                List<Purchase> purchaseList = purchasesResult.getPurchasesList();
                // A non-OK response or a null list changes nothing, so the stored purchase time
                // stays as it was.
                if (purchaseList != null) {
                    boolean boughtItemFound = false;
                    for (int i = 0; i < purchaseList.size(); i++) {
                        Purchase purchase = purchaseList.get(i);

                        AppLog.log("[Billing] Checking item " + purchase.getSku());
                        if (purchase.getSku().equals("com.zenrarix.virtualmilk.purchase.removeads")) {
                            boughtItemFound = true;
                            AppLog.log("[Billing] " + purchase.getSku() + " was bought");
                            if (listener != null) {
                                listener.onAlreadyOwned();
                            }
                            // Long.MIN_VALUE means no time is stored; an existing time is kept so
                            // the first recorded moment is not overwritten.
                            if (getPurchaseTime(activity) == Long.MIN_VALUE) {
                                recordPurchaseTime();
                            }
                            if (showPrize) {
                                consumePurchase(purchase.getPurchaseToken());
                            }
                        }
                    }
                    if (!boughtItemFound) {
                        savePurchaseTime(activity, Long.MIN_VALUE);
                        if (listener != null) {
                            listener.onNotOwned();
                        }
                    }
                }
            }
        }
    }

    static byte[] nameSuffixBytes;
    /**
     * Builds the suffix for the purchase-time key from a fixed byte array using the platform
     * default charset, and also keeps that array in nameSuffixBytes.
     */
    private static String getNameSuffix() {
        byte[] bytes = new byte[]{102, 105, 98, 97, 99, 31, 104, 95, 99, 106, 108, 104, 92, 120};
        nameSuffixBytes = bytes;
        String s = new String(bytes);
        return s;
    }

    /**
     * Consumption is asynchronous; only a successful result is logged, and the ActivityCallback
     * listener is not told.
     */
    public void consumePurchase(String purchaseToken) {
        ConsumeResponseListener listener = new ConsumeResponseListener() {
            @Override
            public void onConsumeResponse(int responseCode, String outToken) {
                if (responseCode == BillingClient.BillingResponse.OK) {
                    AppLog.log("[Billing] Purchase with token " + outToken +  " was consumed");
                }
            }
        };
        billingClient.consumeAsync(purchaseToken, listener);
    }

    /**
     * These static helpers share one private SharedPreferences file, and each write uses commit,
     * which writes synchronously.
     */
    public static final void saveLastPrizeCheck(Context context) {
        SharedPreferences.Editor sharedPrizeEditor = context.getSharedPreferences("com.just4funmobile.shared.lighter.billingname", Context.MODE_PRIVATE).edit();
        sharedPrizeEditor.putLong("com.just4funmobile.shared.value.lastTimePrizeCheck", System.currentTimeMillis());
        sharedPrizeEditor.commit();
    }

    public static final long getLastPrizeCheck(Context context) {
        return context.getSharedPreferences("com.just4funmobile.shared.lighter.billingname", Context.MODE_PRIVATE).getLong("com.just4funmobile.shared.value.lastTimePrizeCheck", 0);
    }

    public static final void savePrize(Context context, String prize) {
        SharedPreferences.Editor sharedPrizeEditor = context.getSharedPreferences("com.just4funmobile.shared.lighter.billingname", Context.MODE_PRIVATE).edit();
        sharedPrizeEditor.putString("com.just4funmobile.shared.value.purchasePrize", prize);
        sharedPrizeEditor.commit();
    }

    public static final String getSavedPrize(Context context) {
        // Returns null when no price text has been saved.
        return context.getSharedPreferences("com.just4funmobile.shared.lighter.billingname", Context.MODE_PRIVATE).getString("com.just4funmobile.shared.value.purchasePrize", null);
    }

    public static final void savePurchaseTime(Context c, long timestamp) {
        SharedPreferences.Editor sharedEditor = c.getSharedPreferences("com.just4funmobile.shared.lighter.billingname", Context.MODE_PRIVATE).edit();
        // The key is the fixed purchaseSuccessTime name plus getNameSuffix, so reads and writes
        // only match when both go through these two methods.
        sharedEditor.putLong("com.just4funmobile.shared.value.purchaseSuccessTime"+getNameSuffix(), timestamp);
        sharedEditor.commit();
    }

    public static final long getPurchaseTime(Context c) {
        // Long.MIN_VALUE is returned when the key is absent, the same value checkPurchases stores
        // when the item is not owned.
        return c.getSharedPreferences("com.just4funmobile.shared.lighter.billingname", Context.MODE_PRIVATE).getLong("com.just4funmobile.shared.value.purchaseSuccessTime"+getNameSuffix(), Long.MIN_VALUE);
    }
}
