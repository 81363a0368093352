package com.evsanex.fragments.library.adapter;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.evsanex.HLApplication;
import com.evsanex.R;
import com.evsanex.api.evsanex.model.Book;
import com.evsanex.api.evsanex.model.CategoryInfo;
import com.evsanex.download.ModulesProvider;
import com.evsanex.hlscreens.BookDbManager;

/**
 * A long press on a book of the list adds it to the favourites, or removes it when it is one. Only
 * a book that may be downloaded (of a free or bought category) or is downloaded already is added.
 */
public class RecyclerViewGestureTouchListener implements RecyclerView.OnItemTouchListener {

    private final GestureDetector gestureDetector;
    private final BookDbManager favoritesManager = new BookDbManager();
    private boolean longPressed;

    public RecyclerViewGestureTouchListener(final Context context, final RecyclerView recyclerView,
            final LibraryAdapter adapter) {
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public void onLongPress(MotionEvent e) {
                View child = recyclerView.findChildViewUnder(e.getX(), e.getY());
                int position = child == null ? RecyclerView.NO_POSITION
                        : recyclerView.getChildAdapterPosition(child);
                if (position == RecyclerView.NO_POSITION
                        || !(adapter.getItem(position) instanceof Book)) {
                    return;
                }
                longPressed = true;
                Book book = (Book) adapter.getItem(position);
                CategoryInfo category = book.getCategoryInfo();
                if (category.isPaid() && !HLApplication.get().getPurchaseManager().isCategoryPurchased(category)
                        && !ModulesProvider.get().forEvsaNexBook(book).isDownloaded()
                        && !favoritesManager.isFavorite(book)) {
                    return;
                }
                boolean added = favoritesManager.toggleFavorite(book);
                Toast.makeText(context, added ? R.string.hl_favorite_added
                        : R.string.hl_favorite_removed, Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    public boolean onInterceptTouchEvent(@NonNull RecyclerView rv, @NonNull MotionEvent e) {
        if (e.getActionMasked() == MotionEvent.ACTION_DOWN) {
            longPressed = false;
        }
        gestureDetector.onTouchEvent(e);
        // Taking the rest of a long-pressed gesture cancels it for the row, so it is no click too.
        return longPressed;
    }

    @Override
    public void onTouchEvent(@NonNull RecyclerView rv, @NonNull MotionEvent e) {
    }

    @Override
    public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
    }
}
