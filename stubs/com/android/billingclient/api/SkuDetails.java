/* Stand-in for Google Play Billing (not served here): only the members the app calls. It answers as an
 * unpaid store: connection OK, product details for the ids asked for, no purchase history, and a
 * purchase flow that ends without a purchase. */
package com.android.billingclient.api;

public final class SkuDetails {
    private final String sku;

    SkuDetails(String sku) {
        this.sku = sku;
    }

    public String getSku() {
        return sku;
    }

    public String getPrice() {
        return "";
    }
}
