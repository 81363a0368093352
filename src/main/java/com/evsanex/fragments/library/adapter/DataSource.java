/*
 * Holds one source's items and makes and binds the view holders for its rows, with positions
 * counted from the start of its own items. Item changes redraw the whole list through the adapter
 * this source was added to. LibraryAdapter sets that link and uses getCount and getItem to place
 * the rows.
 */
package com.evsanex.fragments.library.adapter;

import android.content.Context;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

/**
 * A run of rows in a LibraryAdapter: its items and how each one is shown.
 */
public abstract class DataSource<T, VH extends RecyclerView.ViewHolder> {

    protected final Context context;
    protected final List<T> items = new ArrayList<>();
    private LibraryAdapter adapter;

    protected DataSource(Context context) {
        this.context = context;
    }

    public void addItems(List<? extends T> newItems) {
        items.addAll(newItems);
        notifyDataSetChanged();
    }

    public void clear() {
        items.clear();
        notifyDataSetChanged();
    }

    public void notifyDataSetChanged() {
        // Before the source is added to an adapter there is nothing to redraw, so changes only
        // touch the items.
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    protected int getCount() {
        return items.size();
    }

    protected Object getItem(int position) {
        return items.get(position);
    }

    void setAdapter(LibraryAdapter adapter) {
        this.adapter = adapter;
    }

    protected abstract VH createViewHolder(ViewGroup parent);

    protected abstract void bindViewHolder(VH holder, int position);
}
