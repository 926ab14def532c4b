package com.velmeren.population;

import android.app.Activity;
import android.content.Context;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchaseHistoryRecord;
import com.android.billingclient.api.SkuDetails;

import java.util.ArrayList;
import java.util.List;

/**
 * Singleton that handles the purchase to remove ads. It listens for purchase updates, purchase
 * history and acknowledgements.
 */
public class BillingManager implements com.android.billingclient.api.i, com.android.billingclient.api.b_2,
        com.android.billingclient.api.h {

    private static BillingManager instance;

    public interface BillingListener {
        void onReady();
        void onAdsStatusChecked(boolean PRO);
        void onAdsPurchased();
    }

    private com.android.billingclient.api.c_2 billingClient;
    private String removeAdsProductId;
    private SkuDetails removeAdsDetails;
    private BillingListener listener;
    public static BillingManager getInstance() {
        if (instance == null)
            instance = new BillingManager();
        return instance;
    }

    private void handlePurchase(Purchase purchase) {
        // State 1 means purchased. Pending purchases are ignored until a later update arrives.
        if (purchase.b() != 1) {
            // Achat pas encore validé
            return;
        }

        if (removeAdsProductId.equals(purchase.e())) {
            listener.onAdsPurchased();
        }
        // Unacknowledged purchases are acknowledged; the result arrives in b().
        if (!purchase.f()) {
            com.android.billingclient.api.a_2.a_3 builder = com.android.billingclient.api.a_2.b();
            builder.b(purchase.c());
            com.android.billingclient.api.a_2 acknowledgePurchaseParams = builder.a();
            billingClient.a(acknowledgePurchaseParams, this);
        }
    }

    private void querySkuDetails() {
        List<String> skuList = new ArrayList<>();
        skuList.add(removeAdsProductId);
        com.android.billingclient.api.j.a_2 params =
                com.android.billingclient.api.j.c();
        params.b(skuList);
        params.c("inapp");
        billingClient.e(
                params.a(),
                new com.android.billingclient.api.k() {
                    @Override
                    public void a(com.android.billingclient.api.g billingResult, List<SkuDetails> skuDetailsList) {
                        if (billingResult.a() == 0 && skuDetailsList != null) {
                            for (SkuDetails skuDetails : skuDetailsList) {
                                String sku = skuDetails.c();
                                String price = skuDetails.b();
                                if (removeAdsProductId.equals(sku)) {
                                    removeAdsDetails = skuDetails;
                                    // Purchase history is queried only after the product details
                                    // are known. This keeps launchPurchaseFlow from being usable
                                    // before the ads status is checked.
                                    billingClient.d("inapp", getInstance());
                                }
                            }
                        }
                    }
                });
    }

    @Override
    public void a(com.android.billingclient.api.g billingResult, List<Purchase> purchases) {
        // Callback quand nouvel achat fini, achat déjà fait, achat annulé
        if (billingResult.a() == 0 && purchases != null) {
            for (com.android.billingclient.api.Purchase purchase : purchases) {
                handlePurchase(purchase);
            }
        } else {
            billingResult.a();
        }
    }

    @Override
    public void c(com.android.billingclient.api.g result, List<PurchaseHistoryRecord> purchases) {
        if (result.a() == 0 && purchases != null) {
            boolean removeAds = false;
            for (PurchaseHistoryRecord purchase : purchases) {
                // Any history record for the product counts as owned, so onAdsStatusChecked
                // receives true.
                if (removeAdsProductId.equals(purchase.d())) {
                    removeAds = true;
                    break;
                }
            }
            listener.onAdsStatusChecked(removeAds);
            // onReady fires only on a successful history query, after the ads status has been
            // reported.
            listener.onReady();
        }
    }

    public void launchPurchaseFlow(Activity activity) {
        // The call is ignored until the product details have loaded.
        if (removeAdsDetails == null)
            return; // Loading
        com.android.billingclient.api.f.a_2 flowParams = com.android.billingclient.api.f.e();
        flowParams.b(removeAdsDetails);
        com.android.billingclient.api.f billingFlowParams = flowParams.a();
        billingClient.b(activity, billingFlowParams);
    }

    /**
     * Must be called before any other method. The listener and product id are used from the
     * callbacks.
     */
    public void initialize(Context context, BillingListener listener) {
        this.listener = listener;
        removeAdsProductId = context.getString(R.string.product_remove_ads_id);

        com.android.billingclient.api.c_2.a_2 builder = com.android.billingclient.api.c_2.c(context);
        builder.c(this);
        builder.b();
        billingClient = builder.a();

        billingClient.f(new com.android.billingclient.api.e() {
            @Override
            public void b() {
            }

            @Override
            public void a(com.android.billingclient.api.g billingResult) {
                if (billingResult.a() == 0) {
                    // A disconnect in b() is not retried.
                    querySkuDetails(); // Connexion success
                }
            }
        });
    }

    @Override
    public void b(com.android.billingclient.api.g billingResult) {
        // Callback quand achat résolu
    }
}
