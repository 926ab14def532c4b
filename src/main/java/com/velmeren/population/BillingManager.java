/*
 * Manages a single in-app product that removes ads, through the Play Billing client, as one shared
 * instance. initialize() must run first: it stores the listener and product id and connects. A
 * successful connection queries that product's details, and matching details trigger a
 * purchase-history query whose result goes out through onAdsStatusChecked() and then onReady().
 * launchPurchaseFlow() does nothing until those details have arrived. Purchases made later come
 * back through onPurchasesUpdated(), are reported when they match the product, and are
 * acknowledged when needed.
 */
package com.velmeren.population;

import android.app.Activity;
import android.content.Context;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchaseHistoryRecord;
import com.android.billingclient.api.SkuDetails;

import java.util.ArrayList;
import java.util.List;

/**
 * One object serves as the purchase-update, acknowledgement and purchase-history listener, so
 * every billing result lands in the methods below.
 */
public class BillingManager implements com.android.billingclient.api.PurchasesUpdatedListener, com.android.billingclient.api.AcknowledgePurchaseResponseListener,
        com.android.billingclient.api.PurchaseHistoryResponseListener {

    /**
     * Shared instance, created by the first call to getInstance() and returned by every later
     * call.
     */
    private static BillingManager instance;

    /**
     * onAdsStatusChecked() reports whether the product appears in the purchase history, and
     * onReady() always follows it; onAdsPurchased() fires for each completed purchase of the
     * product.
     */
    public interface BillingListener {
        void onReady();
        void onAdsStatusChecked(boolean PRO);
        void onAdsPurchased();
    }

    private com.android.billingclient.api.BillingClient billingClient;
    private String removeAdsProductId;
    /**
     * Stays null until querySkuDetails() receives the product's details; launchPurchaseFlow() uses
     * it to tell whether loading has finished.
     */
    private SkuDetails removeAdsDetails;
    private BillingListener listener;
    public static BillingManager getInstance() {
        if (instance == null)
            instance = new BillingManager();
        return instance;
    }

    private void handlePurchase(Purchase purchase) {
        // State 1 is PURCHASED; pending purchases, allowed by enablePendingPurchases(), return
        // here without notifying the listener or being acknowledged.
        if (purchase.getPurchaseState() != 1) {
            // Achat pas encore validé
            return;
        }

        // The listener hears of the purchase before acknowledgement is requested, so its reaction
        // does not wait on the acknowledgement result.
        if (removeAdsProductId.equals(purchase.getSku())) {
            listener.onAdsPurchased();
        }
        // Unacknowledged purchases are acknowledged; the result arrives in onAcknowledgePurchaseResponse().
        if (!purchase.isAcknowledged()) {
            com.android.billingclient.api.AcknowledgePurchaseParams.Builder builder = com.android.billingclient.api.AcknowledgePurchaseParams.newBuilder();
            builder.setPurchaseToken(purchase.getPurchaseToken());
            com.android.billingclient.api.AcknowledgePurchaseParams acknowledgePurchaseParams = builder.build();
            billingClient.acknowledgePurchase(acknowledgePurchaseParams, this);
        }
    }

    /**
     * Asks for the details of the one product id as an in-app (one-time) item; response code 0
     * means OK.
     */
    private void querySkuDetails() {
        List<String> skuList = new ArrayList<>();
        skuList.add(removeAdsProductId);
        com.android.billingclient.api.SkuDetailsParams.Builder params =
                com.android.billingclient.api.SkuDetailsParams.newBuilder();
        params.setSkusList(skuList);
        params.setType("inapp");
        billingClient.querySkuDetailsAsync(
                params.build(),
                new com.android.billingclient.api.SkuDetailsResponseListener() {
                    @Override
                    public void onSkuDetailsResponse(com.android.billingclient.api.BillingResult billingResult, List<SkuDetails> skuDetailsList) {
                        if (billingResult.getResponseCode() == 0 && skuDetailsList != null) {
                            for (SkuDetails skuDetails : skuDetailsList) {
                                String sku = skuDetails.getSku();
                                String price = skuDetails.getPrice();
                                if (removeAdsProductId.equals(sku)) {
                                    removeAdsDetails = skuDetails;
                                    // History is queried only once the product's details are
                                    // stored, so onReady() never fires before launchPurchaseFlow()
                                    // can start a purchase.
                                    billingClient.queryPurchaseHistoryAsync("inapp", getInstance());
                                }
                            }
                        }
                    }
                });
    }

    /**
     * Each purchase in a successful update goes through handlePurchase(); any other result, such
     * as a cancelled flow, leads to no action.
     */
    @Override
    public void onPurchasesUpdated(com.android.billingclient.api.BillingResult billingResult, List<Purchase> purchases) {
        // Callback quand nouvel achat fini, achat déjà fait, achat annulé
        if (billingResult.getResponseCode() == 0 && purchases != null) {
            for (com.android.billingclient.api.Purchase purchase : purchases) {
                handlePurchase(purchase);
            }
        } else {
            billingResult.getResponseCode();
        }
    }

    @Override
    public void onPurchaseHistoryResponse(com.android.billingclient.api.BillingResult result, List<PurchaseHistoryRecord> purchases) {
        // Any OK result yields a status: true as soon as one record matches the product id, false
        // for an empty list or no match.
        if (result.getResponseCode() == 0 && purchases != null) {
            boolean removeAds = false;
            for (PurchaseHistoryRecord purchase : purchases) {
                if (removeAdsProductId.equals(purchase.getSku())) {
                    removeAds = true;
                    break;
                }
            }
            listener.onAdsStatusChecked(removeAds);
            listener.onReady();
        }
    }

    /**
     * Returns silently while the details are still loading; the outcome of the flow arrives later
     * in onPurchasesUpdated().
     */
    public void launchPurchaseFlow(Activity activity) {
        if (removeAdsDetails == null)
            return; // Loading
        com.android.billingclient.api.BillingFlowParams.Builder flowParams = com.android.billingclient.api.BillingFlowParams.newBuilder();
        flowParams.setSkuDetails(removeAdsDetails);
        com.android.billingclient.api.BillingFlowParams billingFlowParams = flowParams.build();
        billingClient.launchBillingFlow(activity, billingFlowParams);
    }

    /**
     * Must run before any other method, because it sets the client, product id and listener that
     * they all use.
     */
    public void initialize(Context context, BillingListener listener) {
        this.listener = listener;
        removeAdsProductId = context.getString(R.string.product_remove_ads_id);

        com.android.billingclient.api.BillingClient.Builder builder = com.android.billingclient.api.BillingClient.newBuilder(context);
        // Registering this object routes every purchase result to onPurchasesUpdated().
        builder.setListener(this);
        builder.enablePendingPurchases();
        billingClient = builder.build();

        billingClient.startConnection(new com.android.billingclient.api.BillingClientStateListener() {
            @Override
            public void onBillingServiceDisconnected() {
            }

            @Override
            public void onBillingSetupFinished(com.android.billingclient.api.BillingResult billingResult) {
                if (billingResult.getResponseCode() == 0) {
                    // A disconnect in onBillingServiceDisconnected() is not retried.
                    querySkuDetails(); // Connexion success
                }
            }
        });
    }

    /**
     * The acknowledgement outcome is not used; the ad status was already reported from
     * handlePurchase().
     */
    @Override
    public void onAcknowledgePurchaseResponse(com.android.billingclient.api.BillingResult billingResult) {
        // Callback quand achat résolu
    }
}
