/* Stand-in for Google Play Billing (not served here): only the members the app calls. It answers as an
 * unpaid store: connection OK, product details for the ids asked for, no purchase history, and a
 * purchase flow that ends without a purchase. */
package com.android.billingclient.api;

public interface AcknowledgePurchaseResponseListener {
    void onAcknowledgePurchaseResponse(BillingResult billingResult);
}
