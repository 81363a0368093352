/*
 * Realm-stored record of one subscription purchase: sku, sale time as text, price and currency id,
 * months bought, the receipt, and the buyer through username and usernameField, plus app version,
 * platform, language and country. Setters fill every field. Getters cover the sku, sale time,
 * price, currency, user fields, months and receipt, while version, platform id, language id and
 * country are write-only here.
 */
package com.evsanex.user;

import io.realm.RealmObject;

/** A subscription purchase reported to the server (PurchasesDB); sent again at start. */
public class SubscriptionPurchaseData extends RealmObject {
    private String sku;
    /**
     * The sale time is stored as text, so its format is whatever the caller passes.
     */
    private String soldAt;
    private double price;
    private int currencyId;
    private String version;
    private String username;
    private String platformId;
    private String languageId;
    private String country;
    private String usernameField;
    /**
     * Length of the subscription in months, stored as given; zero or negative values are not
     * rejected.
     */
    private int months;
    private String receiptData;

    public String getSku() {
        return sku;
    }

    public void setSku(String sku) {
        this.sku = sku;
    }

    public String getSoldAt() {
        return soldAt;
    }

    public void setSoldAt(String soldAt) {
        this.soldAt = soldAt;
    }

    public double getPrice() {
        return price;
    }

    public void setPrice(double price) {
        this.price = price;
    }

    public int getCurrencyId() {
        return currencyId;
    }

    public void setCurrencyId(int currencyId) {
        this.currencyId = currencyId;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public void setPlatformId(String platformId) {
        this.platformId = platformId;
    }

    public void setLanguageId(String languageId) {
        this.languageId = languageId;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public String getUsernameField() {
        return usernameField;
    }

    public void setUsernameField(String usernameField) {
        this.usernameField = usernameField;
    }

    public int getMonths() {
        return months;
    }

    public void setMonths(int months) {
        this.months = months;
    }

    public String getReceiptData() {
        return receiptData;
    }

    public void setReceiptData(String receiptData) {
        this.receiptData = receiptData;
    }
}
