/* Stand-in for Google Play Billing (not served here): only the members the app calls. It answers as an
 * unpaid store: connection OK, product details for the ids asked for, no purchase history, and a
 * purchase flow that ends without a purchase. */
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class BillingClient {
    private static final int OK = 0;
    private static final int USER_CANCELED = 1;

    private final PurchasesUpdatedListener listener;
    final List<String> acknowledgedTokens = new ArrayList<>();

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public void startConnection(BillingClientStateListener stateListener) {
        stateListener.onBillingSetupFinished(new BillingResult(OK));
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener responseListener) {
        List<SkuDetails> details = new ArrayList<>();
        for (String sku : params.skus) {
            details.add(new SkuDetails(sku));
        }
        responseListener.onSkuDetailsResponse(new BillingResult(OK), details);
    }

    public void queryPurchaseHistoryAsync(String skuType, PurchaseHistoryResponseListener responseListener) {
        responseListener.onPurchaseHistoryResponse(new BillingResult(OK), Collections.<PurchaseHistoryRecord>emptyList());
    }

    /** The flow ends as if the user left it: no purchase. */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        BillingResult result = new BillingResult(USER_CANCELED);
        listener.onPurchasesUpdated(result, null);
        return result;
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener responseListener) {
        acknowledgedTokens.add(params.purchaseToken);
        responseListener.onAcknowledgePurchaseResponse(new BillingResult(OK));
    }

    public static final class Builder {
        private PurchasesUpdatedListener listener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder enablePendingPurchases() {
            return this;
        }

        public BillingClient build() {
            return new BillingClient(listener);
        }
    }
}
