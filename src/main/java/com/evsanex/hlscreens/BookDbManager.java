/*
 * Stores the favourite books as one XStream XML string in private preferences and decodes it again
 * on every read, so each call sees the latest list. A book is matched by its id. toggleFavorite
 * reads the whole list, drops or appends the book, and writes the whole list back.
 */
package com.evsanex.hlscreens;

import android.content.Context;
import android.content.SharedPreferences;

import com.evsanex.HLApplication;
import com.evsanex.api.evsanex.model.Book;
import com.evsanex.api.evsanex.model.CategoryInfo;
import com.thoughtworks.xstream.XStream;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The favourite books, kept as one XML list in the app's own preferences, in the order they were
 * added.
 */
public class BookDbManager {

    private static final String PREFS_NAME = "favorites";
    private static final String BOOKS = "books";

    private final XStream xStream = new XStream();

    public BookDbManager() {
        // Lets XStream read Book's annotations and build Book and CategoryInfo objects from the
        // stored XML.
        xStream.processAnnotations(Book.class);
        xStream.allowTypes(new Class[]{Book.class, CategoryInfo.class});
    }

    @SuppressWarnings("unchecked")
    public List<Book> getFavoritesBook() {
        String xml = prefs().getString(BOOKS, null);
        // With nothing stored yet, the list is a new empty one that toggleFavorite can add to.
        return xml == null ? new ArrayList<>() : (List<Book>) xStream.fromXML(xml);
    }

    public boolean isFavorite(Book book) {
        for (Book favorite : getFavoritesBook()) {
            if (favorite.getId().equals(book.getId())) {
                return true;
            }
        }
        return false;
    }

    /** Adds the book, or removes it when it is a favourite already; true when it was added. */
    public boolean toggleFavorite(Book book) {
        List<Book> books = getFavoritesBook();
        boolean added = true;
        for (Iterator<Book> it = books.iterator(); it.hasNext(); ) {
            // There is no break, so every entry with that id is removed, duplicates included.
            if (it.next().getId().equals(book.getId())) {
                it.remove();
                added = false;
            }
        }
        if (added) {
            books.add(book);
        }
        // apply writes in the background, but a later read of these preferences already sees the
        // new list.
        prefs().edit().putString(BOOKS, xStream.toXML(books)).apply();
        return added;
    }

    private SharedPreferences prefs() {
        return HLApplication.get().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }
}
