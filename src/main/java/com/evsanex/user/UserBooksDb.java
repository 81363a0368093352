package com.evsanex.user;

import android.content.Context;
import android.content.SharedPreferences;

import com.evsanex.api.model.FullBookInfo;
import com.evsanex.api.model.LocalBookInfo;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * The app's own record of book purchases, in preferences, three keys a book: the tier sku of a started
 * purchase, bought in the store, stored on the server.
 */
public class UserBooksDb {
    private static final String SKU = ".sku";
    private static final String ON_GOOGLE = ".google";
    private static final String ON_SERVER = ".server";

    private final SharedPreferences prefs;

    public UserBooksDb(Context context) {
        prefs = context.getSharedPreferences("user_books", Context.MODE_PRIVATE);
    }

    // A new purchase of a book starts a new transaction: not yet bought, not yet on the server.
    public void storeBookStartedPurchase(FullBookInfo bookInfo, PurchaseItem purchaseItem) {
        int id = bookInfo.getId();
        prefs.edit().putString(id + SKU, purchaseItem.getSkuId())
                .putBoolean(id + ON_GOOGLE, false).putBoolean(id + ON_SERVER, false).apply();
    }

    public void storeBookPurchasedOnGoogle(int bookId) {
        prefs.edit().putBoolean(bookId + ON_GOOGLE, true).apply();
    }

    // The server has the purchase: the transaction is over, and the start no longer sends it.
    public void removeBookTransaction(int bookId) {
        prefs.edit().putBoolean(bookId + ON_SERVER, true).apply();
    }

    public List<LocalBookInfo> fetchBooks() {
        Set<String> ids = new LinkedHashSet<>();
        for (String key : prefs.getAll().keySet()) {
            ids.add(key.substring(0, key.indexOf('.')));
        }
        List<LocalBookInfo> books = new ArrayList<>();
        for (String id : ids) {
            books.add(new LocalBookInfo(Integer.parseInt(id), prefs.getString(id + SKU, null),
                    prefs.getBoolean(id + ON_GOOGLE, false), prefs.getBoolean(id + ON_SERVER, false)));
        }
        return books;
    }
}
