package com.android.billingclient.api;

import java.util.List;

/** Stand-in for the billing library's purchase record. */
public class Purchase {
    private static final String TOKEN_PREFIX = "token:";
    private final String sku;

    Purchase(String sku) {
        this.sku = sku;
    }

    public String getSku() {
        return sku;
    }

    public String getPurchaseToken() {
        // Built from the product id here; the library's tokens are issued by the store.
        return TOKEN_PREFIX + sku;
    }

    static String skuOf(String purchaseToken) {
        return purchaseToken.substring(TOKEN_PREFIX.length());
    }

    public static class PurchasesResult {
        private final int responseCode;
        private final List<Purchase> purchases;

        PurchasesResult(int responseCode, List<Purchase> purchases) {
            this.responseCode = responseCode;
            this.purchases = purchases;
        }

        public int getResponseCode() {
            return responseCode;
        }

        public List<Purchase> getPurchasesList() {
            return purchases;
        }
    }
}
