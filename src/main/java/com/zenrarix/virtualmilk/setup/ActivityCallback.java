/*
 * Event sink for billing results. Setup, purchase outcome, ownership checks, price text and UI
 * requests such as refresh, retry, pause and resume each arrive as a separate call. Any method
 * added here needs a default body, or every implementer stops compiling.
 */
package com.zenrarix.virtualmilk.setup;

/**
 * Receives what BillingManager learns from the billing library. Each screen overrides only the
 * methods it needs; the others do nothing.
 */
public interface ActivityCallback {
    default void onBillingReady() {}

    default void onBillingSetupFailed() {}

    default void onPurchaseSucceeded() {}

    default void onPurchaseFailed() {}

    default void onAlreadyOwned() {}

    default void onNotOwned() {}

    default void onPrizeUpdate(String text) {}

    default void onRefreshRequested() {}

    default void onRetryRequested() {}

    default void onDismissed() {}

    default void onPauseRequested() {}

    default void onResumeRequested() {}

    default void onMessage(String message) {}

    default void onReset() {}
}
