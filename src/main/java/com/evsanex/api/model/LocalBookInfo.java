/*
 * Holds one stored purchase as four values set once in the constructor: the book id, the sku id
 * and the flags purchasedOnGoogle and storedOnServer.
 */
package com.evsanex.api.model;

/** A book purchase as the app's own store (UserBooksDb) keeps it. */
public class LocalBookInfo {
    private final int bookId;
    private final String skuId;
    private final boolean purchasedOnGoogle;
    private final boolean storedOnServer;

    /**
     * No argument is checked, so a null skuId is kept as given.
     */
    public LocalBookInfo(int bookId, String skuId, boolean purchasedOnGoogle, boolean storedOnServer) {
        this.bookId = bookId;
        this.skuId = skuId;
        this.purchasedOnGoogle = purchasedOnGoogle;
        this.storedOnServer = storedOnServer;
    }

    public int getBookId() {
        return bookId;
    }

    public String getSkuId() {
        return skuId;
    }

    public boolean isPurchasedOnGoogle() {
        return purchasedOnGoogle;
    }

    public boolean isStoredOnServer() {
        return storedOnServer;
    }
}
