/*
 * A single-row section for a "download all" action. getCount reports one row while visible and
 * none after hide. Each visibility change notifies the adapter, so the row appears or disappears.
 * The row has no data item, and a tap goes to the callback given to setOnClickListener.
 */
package com.evsanex.hlscreens.main.common;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.evsanex.R;
import com.evsanex.fragments.library.adapter.DataSource;

/**
 * One "download all" row, shown or hidden.
 */
public class DownloadAllDataSource extends DataSource<Void, RecyclerView.ViewHolder> {

    /**
     * Starts visible, so the row shows until hide is called.
     */
    private boolean visible = true;
    private Callback callback;

    public DownloadAllDataSource(Context context) {
        super(context);
    }

    public void hide() {
        visible = false;
        notifyDataSetChanged();
    }

    public void show() {
        visible = true;
        notifyDataSetChanged();
    }

    public boolean isVisible() {
        return visible;
    }

    public void setOnClickListener(Callback callback) {
        this.callback = callback;
    }

    @Override
    protected int getCount() {
        // Visibility is expressed only through the count: 1 while visible, 0 while hidden.
        return visible ? 1 : 0;
    }

    @Override
    protected Object getItem(int position) {
        // The row has no backing item, so there is nothing to return.
        return null;
    }

    @Override
    protected RecyclerView.ViewHolder createViewHolder(ViewGroup parent) {
        // RecyclerView.ViewHolder is abstract, so an empty anonymous subclass wraps the inflated
        // row.
        return new RecyclerView.ViewHolder(LayoutInflater.from(context)
                .inflate(R.layout.row_download_all, parent, false)) {
        };
    }

    @Override
    protected void bindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The lambda reads the callback field when tapped, not when bound, so a callback set after
        // binding still takes effect.
        holder.itemView.setOnClickListener(v -> callback.onDownloadAllClicked());
    }

    public interface Callback {
        void onDownloadAllClicked();
    }
}
