/*
 * Feeds book rows to the library adapter. Each row is inflated from row_book and bound to the book
 * at its position, together with the callback set through setCallback.
 */
package com.evsanex.hlscreens.main.common;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.evsanex.R;
import com.evsanex.api.evsanex.model.Book;
import com.evsanex.fragments.library.adapter.DataSource;

/**
 * The rows of a list of books; a tap on one goes to the callback.
 */
public class BooksDataSource extends DataSource<Book, BookViewHolder> {

    /**
     * Null until setCallback runs. It is handed to every row as is, and each row's listener calls
     * it directly, so set it before rows are bound.
     */
    private BookViewHolder.Callback callback;

    public BooksDataSource(Context context) {
        super(context);
    }

    public void setCallback(BookViewHolder.Callback callback) {
        this.callback = callback;
    }

    @Override
    protected BookViewHolder createViewHolder(ViewGroup parent) {
        return new BookViewHolder(LayoutInflater.from(context).inflate(R.layout.row_book, parent, false));
    }

    @Override
    protected void bindViewHolder(BookViewHolder holder, int position) {
        // items is the list held by DataSource, and position indexes it directly.
        holder.bind(items.get(position), callback);
    }
}
