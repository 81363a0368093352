/*
 * Holds one sku's store price as display text, a currency code and micros. Only the currency and
 * the micros can be read back here; sku and price have setters only.
 */
package com.evsanex.user;

import io.realm.RealmObject;

/** A store price of one sku (PricesDb). */
public class PriceItem extends RealmObject {
    private String sku;
    private String price;
    private String currency;
    /**
     * Millionths of the currency unit. For example, 1990000 is 1.99.
     */
    private long micros;

    public void setSku(String sku) {
        this.sku = sku;
    }

    public void setPrice(String price) {
        this.price = price;
    }

    public String getCurrency() {
        return currency;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public long getMicros() {
        return micros;
    }

    public void setMicros(long micros) {
        this.micros = micros;
    }
}
