// Stand-in for Google Play Billing's BillingClient: it answers unpaid. Setup succeeds, details come
// back for the skus asked, a billing flow ends with the user not paying, and nothing is owned.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

public class BillingClient {
    /**
     * The user at the billing screen: given the sku, returns the purchase paid, or null. Null here,
     * so no flow is ever paid; only tests (under src/test) set it, to play a user who pays.
     */
    public static Function<SkuDetails, Purchase> checkout;

    public static final class BillingResponseCode {
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int ITEM_NOT_OWNED = 8;
    }

    public static final class SkuType {
        public static final String INAPP = "inapp";
    }

    private final PurchasesUpdatedListener listener;
    /** Answers come later, on the main thread. */
    private final Handler main = new Handler(Looper.getMainLooper());
    /** The account's purchases, by purchase token. */
    private final Map<String, Purchase> owned = new LinkedHashMap<>();

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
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

        /** Nothing is ever pending here. */
        public Builder enablePendingPurchases() {
            return this;
        }

        public BillingClient build() {
            return new BillingClient(listener);
        }
    }

    public void startConnection(BillingClientStateListener stateListener) {
        main.post(() -> stateListener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK, "")));
    }

    /** Details hold only what is known here: the sku and its type. */
    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener detailsListener) {
        List<SkuDetails> details = new ArrayList<>();
        for (String sku : params.skus) {
            details.add(new SkuDetails(sku, params.type));
        }
        main.post(() -> detailsListener.onSkuDetailsResponse(new BillingResult(BillingResponseCode.OK, ""), details));
    }

    /** The flow starts; the listener then hears whether the user paid. */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        Purchase paid = checkout == null ? null : checkout.apply(params.skuDetails);
        main.post(() -> {
            if (paid == null) {
                listener.onPurchasesUpdated(new BillingResult(BillingResponseCode.USER_CANCELED, "the user did not pay"), null);
            } else {
                owned.put(paid.getPurchaseToken(), paid);
                listener.onPurchasesUpdated(new BillingResult(BillingResponseCode.OK, ""), List.of(paid));
            }
        });
        return new BillingResult(BillingResponseCode.OK, "");
    }

    /** Every purchase here is in-app. */
    public Purchase.PurchasesResult queryPurchases(String skuType) {
        return new Purchase.PurchasesResult(BillingResponseCode.OK, new ArrayList<>(owned.values()));
    }

    /** A consumed purchase is no longer owned. */
    public void consumeAsync(ConsumeParams params, ConsumeResponseListener consumeListener) {
        boolean wasOwned = owned.remove(params.purchaseToken) != null;
        BillingResult result = wasOwned ? new BillingResult(BillingResponseCode.OK, "")
                : new BillingResult(BillingResponseCode.ITEM_NOT_OWNED, "item not owned");
        main.post(() -> consumeListener.onConsumeResponse(result, params.purchaseToken));
    }
}
