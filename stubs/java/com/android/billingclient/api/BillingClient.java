// Stands in for Google Play Billing's BillingClient (com.android.billingclient.api), which needs the
// Play Store. It answers unpaid: it connects with OK, knows no products, holds no purchases, and a
// purchase flow ends with USER_CANCELED and no purchase. Only a test's own call changes that:
//   addSkuDetails(String sku, String price, String currencyCode, long micros)  the store knows the product
//   addPurchase(String skuType, String sku, String developerPayload, boolean autoRenewing)  the user owns it
//   allowNextPurchase(String developerPayload, boolean autoRenewing)  the next purchase flow ends OK with
//       a PURCHASED Purchase of the flow's sku (new token, current time), owned until it is consumed
//   reset()  forgets all of the above
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class BillingClient {
    private static final List<SkuDetails> products = new ArrayList<>();
    private static final List<Purchase> owned = new ArrayList<>();
    private static boolean purchaseAllowed;
    private static String nextPayload;
    private static boolean nextAutoRenewing;

    private final PurchasesUpdatedListener listener;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    public static void addSkuDetails(String sku, String price, String currencyCode, long micros) {
        products.removeIf(details -> details.getSku().equals(sku));
        products.add(new SkuDetails(sku, price, currencyCode, micros));
    }

    public static void addPurchase(String skuType, String sku, String developerPayload, boolean autoRenewing) {
        owned.add(new Purchase(skuType, sku, developerPayload, autoRenewing));
    }

    public static void allowNextPurchase(String developerPayload, boolean autoRenewing) {
        purchaseAllowed = true;
        nextPayload = developerPayload;
        nextAutoRenewing = autoRenewing;
    }

    public static void reset() {
        products.clear();
        owned.clear();
        purchaseAllowed = false;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public void startConnection(BillingClientStateListener stateListener) {
        // The real client answers later on the main thread, never inside this call.
        new Handler(Looper.getMainLooper()).post(() ->
                stateListener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK)));
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener responseListener) {
        for (Purchase purchase : owned) {
            if (purchase.getPurchaseToken().equals(params.purchaseToken)) {
                purchase.acknowledged = true;
            }
        }
        responseListener.onAcknowledgePurchaseResponse(new BillingResult(BillingResponseCode.OK));
    }

    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        if (!purchaseAllowed) {
            listener.onPurchasesUpdated(new BillingResult(BillingResponseCode.USER_CANCELED), null);
        } else {
            purchaseAllowed = false;
            List<Purchase> purchases = new ArrayList<>();
            purchases.add(new Purchase(params.skuDetails.type, params.skuDetails.getSku(), nextPayload, nextAutoRenewing));
            owned.addAll(purchases);
            listener.onPurchasesUpdated(new BillingResult(BillingResponseCode.OK), purchases);
        }
        return new BillingResult(BillingResponseCode.OK);
    }

    public void consumeAsync(ConsumeParams params, ConsumeResponseListener responseListener) {
        owned.removeIf(purchase -> purchase.getPurchaseToken().equals(params.purchaseToken));
        responseListener.onConsumeResponse(new BillingResult(BillingResponseCode.OK), params.purchaseToken);
    }

    public void queryPurchasesAsync(String skuType, PurchasesResponseListener responseListener) {
        List<Purchase> purchases = new ArrayList<>();
        for (Purchase purchase : owned) {
            if (skuType.equals(purchase.skuType)) {
                purchases.add(purchase);
            }
        }
        responseListener.onQueryPurchasesResponse(new BillingResult(BillingResponseCode.OK), purchases);
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener responseListener) {
        List<SkuDetails> found = new ArrayList<>();
        for (SkuDetails details : products) {
            if (params.skusList.contains(details.getSku())) {
                // A product is of the type it is asked for as; a purchase of it is listed under that type.
                details.type = params.type;
                found.add(details);
            }
        }
        responseListener.onSkuDetailsResponse(new BillingResult(BillingResponseCode.OK), found);
    }

    public interface BillingResponseCode {
        int OK = 0;
        int USER_CANCELED = 1;
    }

    public interface SkuType {
        String INAPP = "inapp";
        String SUBS = "subs";
    }

    public static class Builder {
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
