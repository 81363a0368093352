/*
 * Realm-stored record of one book purchase: the book id, a price with its currency id, the app
 * version, platform id, user and userField. Callers fill it through the setters. Version and
 * platformId can be written but not read back here, while the other fields have getters.
 */
package com.evsanex.user;

import io.realm.RealmObject;

/** A book purchase reported to the server (PurchasesDB); sent again at start. */
public class PurchaseData extends RealmObject {
    private int bookId;
    /**
     * Price as a double, counted in the currency that currencyId identifies.
     */
    private double price;
    private int currencyId;
    private String version;
    private String user;
    private String platformId;
    private String userField;

    public int getBookId() {
        return bookId;
    }

    public void setBookId(int bookId) {
        this.bookId = bookId;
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

    public String getUser() {
        return user;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public void setPlatformId(String platformId) {
        this.platformId = platformId;
    }

    public String getUserField() {
        return userField;
    }

    public void setUserField(String userField) {
        this.userField = userField;
    }
}
