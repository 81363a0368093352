/*
 * Realm record of one bought category. The in-app purchase id identifies it; the rest records the
 * sale (time text, price, currency id) and the user, user field, version, platform, language and
 * info values. Version, platform id and language id have setters only.
 */
package com.evsanex.user;

import io.realm.RealmObject;

/** A bought category (bundle), keyed by its in-app purchase id (PurchasesDB); sent again at start. */
public class PurchaseBundleData extends RealmObject {
    private String inAppPurchaseId;
    /**
     * The sale time is kept as text; no format is enforced here.
     */
    private String soldAt;
    /**
     * A plain double amount, not micros as in PriceItem.
     */
    private double price;
    /**
     * A numeric currency id, not a currency code like PriceItem's.
     */
    private int currencyId;
    private String userField;
    private String version;
    private String user;
    private String platformId;
    private String languageId;
    private String info;

    /**
     * Returns the same field as getInAppPurchaseId, so the purchase id serves as the sku.
     */
    public String getSku() {
        return inAppPurchaseId;
    }

    public String getInAppPurchaseId() {
        return inAppPurchaseId;
    }

    public void setInAppPurchaseId(String inAppPurchaseId) {
        this.inAppPurchaseId = inAppPurchaseId;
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

    public String getUserField() {
        return userField;
    }

    public void setUserField(String userField) {
        this.userField = userField;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getUser() {
        return user;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public void setPlatformId(String platformId) {
        this.platformId = platformId;
    }

    public void setLanguageId(String languageId) {
        this.languageId = languageId;
    }

    public String getInfo() {
        return info;
    }

    public void setInfo(String info) {
        this.info = info;
    }
}
