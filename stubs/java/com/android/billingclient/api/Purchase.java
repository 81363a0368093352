// Stands in for Google Play Billing's Purchase: made by the BillingClient stand-in from a test's values.
package com.android.billingclient.api;

import java.util.Collections;
import java.util.List;
import java.util.UUID;

public class Purchase {
    final String skuType;
    private final String sku;
    private final String purchaseToken = UUID.randomUUID().toString();
    private final long purchaseTime = System.currentTimeMillis();
    private final String developerPayload;
    private final boolean autoRenewing;
    boolean acknowledged;

    Purchase(String skuType, String sku, String developerPayload, boolean autoRenewing) {
        this.skuType = skuType;
        this.sku = sku;
        this.developerPayload = developerPayload;
        this.autoRenewing = autoRenewing;
    }

    /**
     * Always PURCHASED, while the Play Billing class can also give PENDING or UNSPECIFIED_STATE.
     */
    public int getPurchaseState() {
        return PurchaseState.PURCHASED;
    }

    public boolean isAcknowledged() {
        return acknowledged;
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }

    public List<String> getSkus() {
        return Collections.singletonList(sku);
    }

    public long getPurchaseTime() {
        return purchaseTime;
    }

    public String getDeveloperPayload() {
        return developerPayload;
    }

    public boolean isAutoRenewing() {
        return autoRenewing;
    }

    public interface PurchaseState {
        int PURCHASED = 1;
    }
}
