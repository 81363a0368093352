package com.evsanex.hlscreens.main.library;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.evsanex.R;
import com.evsanex.fragments.library.adapter.DataSource;

/**
 * Rows of one name each (the categories of a language, the sections of a category); a tap on the
 * name runs onClick, and when onDownloadAll is given each row has a "download all" button too.
 */
class NamesDataSource<T> extends DataSource<T, RecyclerView.ViewHolder> {

    interface Namer<T> {
        String nameOf(T item);
    }

    interface Action<T> {
        void run(T item);
    }

    private final Namer<T> namer;
    private final Action<T> onClick;
    private final Action<T> onDownloadAll;
    private boolean downloadAllShown = true;

    NamesDataSource(Context context, Namer<T> namer, Action<T> onClick, Action<T> onDownloadAll) {
        super(context);
        this.namer = namer;
        this.onClick = onClick;
        this.onDownloadAll = onDownloadAll;
    }

    /** Shows or hides the rows' "download all" button, where onDownloadAll is given. */
    void showDownloadAll(boolean shown) {
        downloadAllShown = shown;
        notifyDataSetChanged();
    }

    @Override
    protected RecyclerView.ViewHolder createViewHolder(ViewGroup parent) {
        return new RecyclerView.ViewHolder(
                LayoutInflater.from(context).inflate(R.layout.row_name, parent, false)) {
        };
    }

    @Override
    protected void bindViewHolder(RecyclerView.ViewHolder holder, int position) {
        final T item = items.get(position);
        TextView name = holder.itemView.findViewById(R.id.name);
        name.setText(namer.nameOf(item));
        name.setOnClickListener(v -> onClick.run(item));
        View downloadAll = holder.itemView.findViewById(R.id.downloadAllButton);
        downloadAll.setVisibility(onDownloadAll == null || !downloadAllShown ? View.GONE : View.VISIBLE);
        downloadAll.setOnClickListener(v -> onDownloadAll.run(item));
    }
}
