/*
 * Wraps the Play Billing client. initialize must be called first, since every other method uses
 * the client it builds. purchaseSubscription and purchaseInAppItem store one pending
 * PurchaseCallback, look up the SKU details and launch the billing flow. The outcome comes back
 * through onPurchasesUpdated, which acknowledges new purchases if needed, reports to the callback
 * and then clears it. Results from the billing library are reposted to the main thread before
 * listeners see them. The query helpers chain an in-app query and a subscription query and merge
 * the two lists.
 */
package com.evsanex.billing;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.evsanex.HLApplication;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class BillingService implements PurchasesUpdatedListener {

    /**
     * Created by initialize; null until then.
     */
    private BillingClient billingClient;
    /**
     * Only one purchase callback is held at a time: a new purchase call replaces it, and it is
     * cleared after success or failure is reported.
     */
    private PurchaseCallback purchaseCallback;

    // Billing client setup.
    public void initialize(BillingClientStateListener listener) {
        // Uses the application context, so the client is not tied to any activity. This object is
        // registered to receive purchase updates.
        billingClient = BillingClient
                .newBuilder(HLApplication.get().getApplicationContext())
                .setListener(this)
                .enablePendingPurchases()
                .build();
        // The caller's listener learns when the connection is set up or lost.
        billingClient.startConnection(listener);
    }

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        runOnUiThread(() -> {
            // An OK result with a list sends each purchase to handlePurchase. Any other code, or a
            // null list, is reported to the callback as a failure.
            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null) {
                for (Purchase purchase : purchases) {
                    handlePurchase(billingResult, purchase);
                }
            } else {
                handleFailedPurchase(billingResult.getResponseCode());
            }
        });
    }

    private void handleFailedPurchase(int responseCode) {
        purchaseCallback.onPurchaseFailed(responseCode);
        // Cleared so a later update cannot reach a callback that has already been answered.
        purchaseCallback = null;
    }

    private void handlePurchase(BillingResult billingResult, Purchase purchase) {
        // Pending or other non-purchased states return without reporting, and the callback stays
        // set.
        if (purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED) {
            return;
        }
        // A new purchase is acknowledged first. The callback then gets the acknowledgement result
        // instead of the purchase-update result.
        if (!purchase.isAcknowledged()) {
            AcknowledgePurchaseParams acknowledgePurchaseParams =
                    AcknowledgePurchaseParams.newBuilder()
                            .setPurchaseToken(purchase.getPurchaseToken())
                            .build();
            billingClient.acknowledgePurchase(acknowledgePurchaseParams, result -> runOnUiThread(() -> {
                purchaseCallback.onItemPurchased(result, purchase);
                purchaseCallback = null;
            }));
        } else {
            runOnUiThread(() -> {
                purchaseCallback.onItemPurchased(billingResult, purchase);
                purchaseCallback = null;
            });
        }
    }

    public void purchaseSubscription(Activity activity, String purchaseId, String oldSkuPurchaseId,
                                     PurchaseCallback purchaseCallback) {
        setPurchaseCallback(purchaseCallback);

        // The SKU details must be fetched before the flow can be launched.
        querySkuDetailsAsync(Collections.singletonList(purchaseId), BillingClient.SkuType.SUBS, (result, list) -> {
            if (result.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                // On a failed query the flow stops here without calling the callback.
                return;
            }

            SkuDetails skuDetails = getSkuDetailsForPurchaseId(purchaseId, list);

            if (skuDetails == null) {
                // The query succeeded but returned no matching SKU, so the failure carries the OK
                // code.
                handleFailedPurchase(result.getResponseCode());
                return;
            }

            BillingFlowParams.SubscriptionUpdateParams.Builder updateParamsBuilder =
                    BillingFlowParams.SubscriptionUpdateParams.newBuilder();
            BillingFlowParams.SubscriptionUpdateParams updateParams =
                    null;

            // A non-null value is passed as the old purchase token, so the flow replaces the
            // current subscription; without it a new subscription is started.
            if (oldSkuPurchaseId != null) {
                updateParamsBuilder.setOldSkuPurchaseToken(oldSkuPurchaseId);
                updateParams = updateParamsBuilder.build();
            }

            BillingFlowParams.Builder builder =
                    BillingFlowParams.newBuilder().setSkuDetails(skuDetails);
            if (updateParams != null) {
                builder = builder.setSubscriptionUpdateParams(updateParams);
            }
            BillingFlowParams flowParams = builder.build();

            // The purchase outcome is delivered later through onPurchasesUpdated, not here.
            billingClient.launchBillingFlow(activity, flowParams);
        });
    }

    public void purchaseInAppItem(Activity activity, String purchaseID,
                                  PurchaseCallback purchaseCallback) {
        setPurchaseCallback(purchaseCallback);

        querySkuDetailsAsync(Collections.singletonList(purchaseID), BillingClient.SkuType.INAPP, (result, list) -> {
            // Unlike purchaseSubscription, both a failed query and a missing SKU are reported
            // through handleFailedPurchase.
            if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                SkuDetails skuDetails = getSkuDetailsForPurchaseId(purchaseID, list);

                if (skuDetails != null) {
                    BillingFlowParams flowParams =
                            BillingFlowParams.newBuilder()
                                    .setSkuDetails(skuDetails)
                                    .build();
                    billingClient.launchBillingFlow(activity, flowParams);
                } else {
                    handleFailedPurchase(result.getResponseCode());
                }
            } else {
                handleFailedPurchase(result.getResponseCode());
            }
        });
    }

    public void consumePurchase(Purchase purchase, ConsumeResponseListener consumeResponseListener) {
        // Specify the mandatory params.
        ConsumeParams consumeParams = ConsumeParams.newBuilder()
                .setPurchaseToken(purchase.getPurchaseToken())
                .build();

        // Consuming lets an in-app item be bought again; the result is reposted to the main
        // thread.
        billingClient.consumeAsync(consumeParams, (billingResult, purchaseToken) ->
                runOnUiThread(() -> consumeResponseListener.onConsumeResponse(billingResult, purchaseToken)));
    }

    /**
     * Returns the first entry whose SKU equals purchaseID exactly, or null for a null list or no
     * match.
     */
    public SkuDetails getSkuDetailsForPurchaseId(String purchaseID, List<SkuDetails> skuDetailsList) {
        if (skuDetailsList == null) {
            return null;
        }

        for (SkuDetails skuDetails : skuDetailsList) {
            if (skuDetails.getSku().equals(purchaseID)) {
                return skuDetails;
            }
        }

        return null;
    }

    /**
     * One purchase can hold several SKUs; returns the first purchase that lists skuId, or null.
     */
    public Purchase getPurchaseForSkuId(String skuId, List<Purchase> purchasesList) {
        if (purchasesList == null) {
            return null;
        }

        for (Purchase purchase : purchasesList) {
            if (purchase.getSkus().contains(skuId)) {
                return purchase;
            }
        }

        return null;
    }

    public void queryPurchases(String skuType, PurchasesResponseListener purchasesResponseListener) {
        billingClient.queryPurchasesAsync(skuType, (billingResult, list) ->
                runOnUiThread(() -> purchasesResponseListener.onQueryPurchasesResponse(billingResult, list)));
    }

    public void queryAllPurchases(PurchasesResponseListener purchasesResponseListener) {
        billingClient.queryPurchasesAsync(BillingClient.SkuType.INAPP, (billingResult, list) ->
                runOnUiThread(() -> {
                    // If the in-app query fails, the listener gets a null list and the
                    // subscription query is skipped.
                    if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                        purchasesResponseListener.onQueryPurchasesResponse(billingResult, null);
                        return;
                    }

                    // The listener receives the subscription query's result code with in-app
                    // purchases first, then subscriptions. This inner callback is not reposted to
                    // the main thread.
                    billingClient.queryPurchasesAsync(BillingClient.SkuType.SUBS, (billingResult1, list2) -> {
                        List<Purchase> purchases = new ArrayList<>();
                        purchases.addAll(list);
                        purchases.addAll(list2);
                        purchasesResponseListener.onQueryPurchasesResponse(billingResult1, purchases);
                    });
                }));
    }

    public void queryAllSkus(List<String> oneTimeItemsIDs, List<String> subscriptionItems,
                             SkuDetailsResponseListener skuDetailsResponseListener) {
        // Chained the same way: a failed in-app query ends with a null list. Otherwise null lists
        // are skipped while merging, and the subscription result code is reported.
        querySkuDetailsAsync(oneTimeItemsIDs, BillingClient.SkuType.INAPP, (result, inAppList) -> {
            if (result.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                skuDetailsResponseListener.onSkuDetailsResponse(result, null);
                return;
            }

            querySkuDetailsAsync(subscriptionItems, BillingClient.SkuType.SUBS, (result2, subsList) -> {
                List<SkuDetails> allItems = new ArrayList<>();
                if (inAppList != null) {
                    allItems.addAll(inAppList);
                }
                if (subsList != null) {
                    allItems.addAll(subsList);
                }

                skuDetailsResponseListener.onSkuDetailsResponse(result2, allItems);
            });
        });
    }

    public void querySkuDetailsAsync(List<String> skusList, String itemType,
                                     SkuDetailsResponseListener skuDetailsResponseListener) {
        SkuDetailsParams skuDetailsParams =
                SkuDetailsParams.newBuilder()
                        .setSkusList(skusList)
                        .setType(itemType)
                        .build();
        // Reposted so the listener runs on the main thread.
        billingClient.querySkuDetailsAsync(skuDetailsParams, (billingResult, list) ->
                runOnUiThread(() -> skuDetailsResponseListener.onSkuDetailsResponse(billingResult, list)));
    }

    private void setPurchaseCallback(PurchaseCallback purchaseCallback) {
        this.purchaseCallback = purchaseCallback;
    }

    /**
     * Each call makes a new Handler, but all of them share the main looper, so tasks run in the
     * order they were posted.
     */
    private void runOnUiThread(Runnable runnable) {
        new Handler(Looper.getMainLooper())
                .post(runnable::run);
    }
}
