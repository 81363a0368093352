package com.evsanex.billing;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;

/**
 * Callback for receiving the results of Google billing purchases.
 */
public interface PurchaseCallback {
    void onItemPurchased(BillingResult billingResult, Purchase purchase);

    void onPurchaseFailed(int errorCode);
}
