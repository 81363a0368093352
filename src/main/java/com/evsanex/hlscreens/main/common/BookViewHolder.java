/*
 * Looks up the book's download module through ModulesProvider on each bind. It fills in the name,
 * then shows either the downloaded label or the module's total size as a short file size. A tap
 * anywhere on the row passes both the book and that module to the Callback.
 */
package com.evsanex.hlscreens.main.common;

import android.text.format.Formatter;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.evsanex.R;
import com.evsanex.api.evsanex.model.Book;
import com.evsanex.download.DownloadModule;
import com.evsanex.download.ModulesProvider;

/**
 * A book's row: its name, and whether it is downloaded or else its size.
 */
public class BookViewHolder extends RecyclerView.ViewHolder {

    private final TextView name;
    private final TextView info;

    public BookViewHolder(View itemView) {
        super(itemView);
        name = itemView.findViewById(R.id.bookName);
        info = itemView.findViewById(R.id.bookInfo);
    }

    /**
     * The module is fetched again on every bind, so a re-bound row shows the download state at
     * bind time. A reused holder gets a new click listener each time.
     */
    void bind(final Book book, final Callback callback) {
        final DownloadModule module = ModulesProvider.get().forEvsaNexBook(book);
        name.setText(book.getName());
        // getTotalSize is passed straight to formatShortFileSize, which renders it with the
        // device's locale and units.
        info.setText(module.isDownloaded() ? itemView.getContext().getString(R.string.hl_book_downloaded)
                : Formatter.formatShortFileSize(itemView.getContext(), module.getTotalSize()));
        itemView.setOnClickListener(v -> callback.onBookClicked(book, module));
    }

    public interface Callback {
        void onBookClicked(Book book, DownloadModule downloadModule);
    }
}
