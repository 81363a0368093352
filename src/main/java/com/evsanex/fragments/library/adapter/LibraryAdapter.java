package com.evsanex.fragments.library.adapter;

import android.content.Context;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows its data sources one after the other. The view type of a row is the index of its source,
 * so each source makes its own view holders.
 */
public class LibraryAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private final Context context;
    private final List<DataSource> dataSources = new ArrayList<>();
    private int columns = 1;

    public LibraryAdapter(Context context) {
        this.context = context;
    }

    public void setColumns(int columns) {
        this.columns = columns;
    }

    public RecyclerView.LayoutManager createLayoutManager() {
        return new GridLayoutManager(context, columns);
    }

    public void addDataSource(DataSource dataSource) {
        dataSources.add(dataSource);
        dataSource.setAdapter(this);
        notifyDataSetChanged();
    }

    /** The item shown at an adapter position, or null for a row without one. */
    public Object getItem(int position) {
        int index = getItemViewType(position);
        return dataSources.get(index).getItem(position - offsetOf(index));
    }

    @Override
    public int getItemCount() {
        return offsetOf(dataSources.size());
    }

    @Override
    public int getItemViewType(int position) {
        int index = 0;
        while (position >= offsetOf(index + 1)) {
            index++;
        }
        return index;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return dataSources.get(viewType).createViewHolder(parent);
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        int index = holder.getItemViewType();
        dataSources.get(index).bindViewHolder(holder, position - offsetOf(index));
    }

    /** The number of rows of the sources before the given one. */
    private int offsetOf(int index) {
        int offset = 0;
        for (int i = 0; i < index; i++) {
            offset += dataSources.get(i).getCount();
        }
        return offset;
    }
}
