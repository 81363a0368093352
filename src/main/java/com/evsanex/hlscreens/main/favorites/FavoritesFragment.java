/*
 * Shows the user's favorite books in a single-column list and lets them open or download each one.
 * onViewCreated builds the RecyclerView, the LibraryAdapter and the BooksDataSource. onResume then
 * reloads the favorites from BookDbManager every time the fragment returns to the foreground, so
 * it relies on onViewCreated having run first. A book click goes to the host activity's callback
 * when the book is already downloaded. Otherwise it queues a priority download, which on some
 * Android versions first needs the storage permission.
 */
package com.evsanex.hlscreens.main.favorites;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.evsanex.HLApplication;
import com.evsanex.R;
import com.evsanex.api.evsanex.model.Book;
import com.evsanex.download.DownloadModule;
import com.evsanex.fragments.ToolbarFragment;
import com.evsanex.fragments.library.adapter.LibraryAdapter;
import com.evsanex.fragments.library.adapter.RecyclerViewGestureTouchListener;
import com.evsanex.hlscreens.BookDbManager;
import com.evsanex.hlscreens.main.common.BookViewHolder;
import com.evsanex.hlscreens.main.common.BooksDataSource;
import com.evsanex.hlscreens.main.common.HLBaseBooksFragment;
import com.tonicartos.superslim.LayoutManager;

import java.util.List;

public class FavoritesFragment extends ToolbarFragment {

    /**
     * Request code for the storage permission prompt, matched again in onRequestPermissionsResult.
     */
    private static final int PERMISSION_STORAGE_REQUEST = 1221;

    private BookDbManager favoritesManager = new BookDbManager();

    private RecyclerView recyclerView;
    private LayoutManager layoutManager;
    private LibraryAdapter adapter;
    private BooksDataSource booksDataSource;
    private View emptyView;

    /**
     * Host activity, set in onAttach; used to open books that are already downloaded.
     */
    private HLBaseBooksFragment.Callback callback;

    public static FavoritesFragment withBack() {
        return new Builder().withBack().build();
    }

    public static FavoritesFragment withMenu() {
        return new Builder().withMenu().build();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Activity activity = (Activity) context;
        // Rethrowing with the host's name and the required interface makes a wrongly wired
        // activity fail at attach time with a clear message.
        try {
            callback = (HLBaseBooksFragment.Callback) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement HLBaseBooksFragment.Callback");
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
            @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_evsanex_favorites, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Clearing first keeps entries from piling up, since this runs on every resume and not
        // only on the first show.
        booksDataSource.clear();
        List<Book> favoritesBook = favoritesManager.getFavoritesBook();
        booksDataSource.addItems(favoritesBook);
        // An empty favorites list hides the list and shows the empty view; any favorite reverses
        // both.
        recyclerView.setVisibility(favoritesBook.isEmpty() ? View.INVISIBLE : View.VISIBLE);
        emptyView.setVisibility(favoritesBook.isEmpty() ? View.VISIBLE : View.INVISIBLE);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Consuming every touch on the root keeps taps from falling through to views stacked
        // beneath this fragment.
        getView().setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });

        recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        emptyView = findViewById(R.id.emptyView);

        layoutManager = new LayoutManager(getActivity());
        adapter = new LibraryAdapter(getContext());
        adapter.setColumns(1);

        booksDataSource = new BooksDataSource(getContext());
        adapter.addDataSource(booksDataSource);

        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);
        recyclerView.addOnItemTouchListener(
                new RecyclerViewGestureTouchListener(getActivity(),
                        recyclerView, adapter));
        booksDataSource.setCallback(new BookViewHolder.Callback() {
            @Override
            public void onBookClicked(Book book, DownloadModule downloadModule) {
                // A downloaded book opens at once. An undownloaded one is queued only when its
                // total size is above zero; a size of zero or less makes the click do nothing.
                if (downloadModule.isDownloaded()) {
                    callback.openBook(book,downloadModule);
                } else if (downloadModule.getTotalSize() > 0) {
                    // When the permission is missing, the check raises the prompt and returns
                    // false, so this click is dropped and the user must tap again after granting.
                    if (isStoragePermissionGranted()) {
                        HLApplication.get().getDownloadServiceHelper()
                                .addPriorityDownload(downloadModule);
                    }
                }
            }
        });

        setTitle(getString(R.string.hl_favorites_title));

    }

    /**
     * Only API levels from M up to, but not including, Q check WRITE_EXTERNAL_STORAGE at runtime.
     * Older and newer levels return true without asking. When the permission is missing, the
     * system prompt is requested and false is returned.
     */
    public boolean isStoragePermissionGranted() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            if (getActivity().checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    == PackageManager.PERMISSION_GRANTED) {
                return true;
            } else {
                String [] permissions = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
                requestPermissions(permissions, PERMISSION_STORAGE_REQUEST);
            }
        } else {
            return true;
        }
        return false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == PERMISSION_STORAGE_REQUEST) {
            // Any result other than PERMISSION_GRANTED finishes the host activity. An empty result
            // array, as from a cancelled request, leaves the activity running.
            if (grantResults.length == 1 && grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                getActivity().finish();
            }
        }
    }

    /**
     * Supplies the concrete instance for ToolbarFragment.Builder; withBack and withMenu both build
     * through it.
     */
    public static class Builder extends ToolbarFragment.Builder<FavoritesFragment> {
        @Override
        protected FavoritesFragment createFragment() {
            return new FavoritesFragment();
        }
    }
}
