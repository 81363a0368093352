// Stands in for Google Play Billing's SkuDetails: a product made from a test's values (BillingClient.addSkuDetails).
package com.android.billingclient.api;

public class SkuDetails {
    private final String sku;
    private final String price;
    private final String priceCurrencyCode;
    private final long priceAmountMicros;
    /**
     * Set by this stub's client on each query, unlike Play Billing, which reads the type from
     * product data.
     */
    String type;

    SkuDetails(String sku, String price, String priceCurrencyCode, long priceAmountMicros) {
        this.sku = sku;
        this.price = price;
        this.priceCurrencyCode = priceCurrencyCode;
        this.priceAmountMicros = priceAmountMicros;
    }

    public String getSku() {
        return sku;
    }

    public String getPrice() {
        return price;
    }

    public String getPriceCurrencyCode() {
        return priceCurrencyCode;
    }

    public long getPriceAmountMicros() {
        return priceAmountMicros;
    }
}
