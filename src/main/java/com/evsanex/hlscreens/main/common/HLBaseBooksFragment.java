/*
 * Shows a paged, single-column list of books, loads each page through one request slot, and lets
 * the user open downloaded books or queue downloads for them. Subclasses build the request intent
 * for each page and react when a first page arrives. Responses go from booksListListener into
 * handleResponse, which merges pages into booksList, feeds booksDataSource and calls
 * checkDownloadAll to show or hide the download-all row. Download events reach downloadListener
 * only between onResume and onPause. The tap handlers and those events share isShowProgress and
 * progressFrame, and a storage permission check gates every tap.
 */
package com.evsanex.hlscreens.main.common;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.gms.analytics.HitBuilders;
import com.evsanex.HLApplication;
import com.evsanex.R;
import com.evsanex.activities.ToolbarActivityInterface;
import com.evsanex.api.evsanex.model.Book;
import com.evsanex.api.evsanex.model.BooksList;
import com.evsanex.api.evsanex.model.CategoryInfo;
import com.evsanex.download.DownloadModule;
import com.evsanex.download.DownloadServiceHelper;
import com.evsanex.download.ModulesProvider;
import com.evsanex.fragments.RetainableResultReceiver;
import com.evsanex.fragments.library.BaseLibraryFragment;
import com.evsanex.fragments.library.adapter.LibraryAdapter;
import com.evsanex.user.PurchaseManager;

import java.util.ArrayList;

public abstract class HLBaseBooksFragment extends BaseLibraryFragment {

    private static final int PERMISSION_STORAGE_REQUEST = 1221;
    /**
     * One id is used for registerListener, runRequest and isProcessing, so all page requests share
     * one slot and a new page is not requested while one is still processing.
     */
    protected static final int REQUEST_ID = 1;

    private Callback callback;
    private ToolbarActivityInterface toolbarCallback;
    private DownloadServiceHelper downloadServiceHelper;
    private PurchaseManager purchaseManager;
    private Handler uiHandler = new Handler();
    /**
     * Set by the first progress event and cleared by downloadResult, so the progress toast appears
     * once per batch and result toasts only appear after progress was reported.
     */
    private boolean isShowProgress = false;

    /**
     * Merged state of every loaded page; null means nothing is loaded, which makes
     * runRequestIfNeeded start a request and makes checkProgress ask for full-screen progress.
     */
    private BooksList booksList;

    private View progressFrame;
    private TextView searchNothingFound;

    private DownloadAllDataSource downloadAllDataSource;
    private BooksDataSource booksDataSource;

    /**
     * Book queued from a single tap, kept so onDownloadFinishedUI can open it once its module
     * finishes.
     */
    private Book lastClickedBook;

    /**
     * Besides hiding the row, reports completion through downloadResult, which only toasts if
     * progress was shown.
     */
    private Runnable hideDownloadAllRunnable = new Runnable() {
        @Override
        public void run() {
            if (downloadAllDataSource.isVisible()) {
                downloadAllDataSource.hide();
            }
            downloadResult(getString(R.string.hl_books_download_finish));
        }
    };

    private Runnable showDownloadAllRunnable = new Runnable() {
        @Override
        public void run() {
            if (!downloadAllDataSource.isVisible()) {
                downloadAllDataSource.show();
            }
        }
    };

    public HLBaseBooksFragment() {
        downloadServiceHelper = HLApplication.get().getDownloadServiceHelper();
        purchaseManager = HLApplication.get().getPurchaseManager();
    }

    private BookViewHolder.Callback bookClickListener = new BookViewHolder.Callback() {
        @Override
        public void onBookClicked(Book book, DownloadModule downloadModule) {
            // A missing permission launches the request and drops this tap; the user must tap
            // again after granting.
            if (!isStoragePermissionGranted()) {
                return;
            }

            // While visible, progressFrame swallows touches, so further taps are blocked until it
            // is hidden again.
            progressFrame.setVisibility(View.VISIBLE);
            String label = book.getName();

            if (downloadModule.isDownloaded()) {
                HLApplication.getTracker().send(new HitBuilders.EventBuilder()
                        .setCategory("UI")
                        .setAction("HL_Book_Open")
                        .setLabel(label).build());
                callback.openBook(book, downloadModule);
                progressFrame.setVisibility(View.GONE);
            } else if (downloadModule.getTotalSize() > 0) {
                CategoryInfo category = book.getCategoryInfo();
                // An unpurchased paid category sends the user to that category's screen instead of
                // downloading.
                if (category.isPaid() && !purchaseManager.isCategoryPurchased(category)) {
                    callback.openEvsaNexCategory(category.getId(), category.getLang());
                } else {
                    // We may download only free books or paid, which we have purchased
                    downloadServiceHelper.addPriorityDownload(downloadModule);
                    // Remembered so the book opens as soon as its download finishes.
                    lastClickedBook = book;

                    HLApplication.getTracker().send(new HitBuilders.EventBuilder()
                            .setCategory("UI")
                            .setAction("HL_Book_Download")
                            .setLabel(label).build());
                }
            } else {
                // Nothing to download: the list takes taps again.
                progressFrame.setVisibility(View.GONE);
            }
        }
    };

    /**
     * Registered as a field initializer, so registration happens during fragment construction,
     * before the fragment is created, as the activity result API requires.
     */
    private final ActivityResultLauncher<String> requestPermissionLauncher =
        registerForActivityResult(new ActivityResultContracts.RequestPermission(), isGranted -> {
            if (isGranted) {
                Toast.makeText(getActivity(), R.string.hl_allowed_write_storage, Toast.LENGTH_LONG).show();
            } else {
                // Permission denied: leave the screen.
                toolbarCallback.closeCurrentScreen();
            }
        });

    private DownloadAllDataSource.Callback onDownloadAllClickListener = new DownloadAllDataSource.Callback() {
        @Override
        public void onDownloadAllClicked() {
            if (!isStoragePermissionGranted()) {
                return;
            }

            progressFrame.setVisibility(View.VISIBLE);
            boolean added = false;
            // Only books from pages already loaded are considered; each one not downloaded and
            // with content is queued.
            for (Book book : booksList.getBooks()) {
                DownloadModule downloadModule = ModulesProvider.get().forEvsaNexBook(book);
                if (!downloadModule.isDownloaded() && downloadModule.getTotalSize() > 0) {
                    downloadServiceHelper.addPriorityDownload(downloadModule);
                    added = true;
                }
            }
            // With nothing queued no download event will arrive to hide the frame, so it is hidden
            // here.
            if (!added) {
                progressFrame.setVisibility(View.GONE);
            }
        }
    };

    private RetainableResultReceiver.Listener<BooksList> booksListListener = new RetainableResultReceiver.Listener<BooksList>() {
        @Override
        public void onSuccess(Bundle requestExtras, BooksList response) {
            // handleResponse runs first so checkProgress sees the updated booksList.
            handleResponse(response);
            checkProgress();
        }

        @Override
        public void onError(Bundle requestExtras, String message) {
            // booksList stays unchanged, so a null list still lets runRequestIfNeeded retry later.
            checkProgress();
        }
    };

    private DownloadServiceHelper.Listener downloadListener = new DownloadServiceHelper.Listener() {
        @Override
        public void onProgress(String id, long downloadedSize, long totalSize) {
            if (!isShowProgress) {
                Toast.makeText(getActivity(), R.string.hl_books_download_progress, Toast.LENGTH_LONG).show();
                isShowProgress = true;
            }
        }

        @Override
        public void onDownloadFinishedUI(String id) {
            // Module ids are compared ignoring case; finishes for any other book are ignored here.
            if (lastClickedBook != null && id.equalsIgnoreCase(ModulesProvider.get().forEvsaNexBook(lastClickedBook).getId())) {
                downloadResult(getString(R.string.hl_books_download_finish));
                callback.openBook(lastClickedBook, ModulesProvider.get().forEvsaNexBook(lastClickedBook));
            }
        }

        @Override
        public void onDownloadFinished(String id) {
            // Every finish re-checks the loaded books, which may hide the row and show the finish
            // toast.
            checkDownloadAll();
        }

        @Override
        public void onDownloadFailed(String id) {
            // The failure toast includes the module id and, like every result toast, only appears
            // if progress was reported.
            downloadResult(getString(R.string.hl_books_download_failure)+". Error ID:" + id);
        }
    };

    // region Lifecycle
    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);

        // The host activity must implement ToolbarActivityInterface and the parent fragment must
        // implement Callback, or these casts throw ClassCastException.
        Activity activity = (Activity) context;
        callback = (Callback) getParentFragment();
        toolbarCallback = (ToolbarActivityInterface) activity;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered before any runRequest call, so page responses for REQUEST_ID reach
        // booksListListener.
        registerListener(REQUEST_ID, BooksList.class, booksListListener);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_evsanex_books, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        progressFrame = findViewById(R.id.progressFrame);
        searchNothingFound = (TextView) findViewById(R.id.searchNothingFound);

        // Returning true consumes every touch, so the list underneath cannot be tapped while
        // progress shows.
        progressFrame.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
    }

    @Override
    protected void restoreState(@NonNull Bundle savedInstanceState) {
        super.restoreState(savedInstanceState);
        // A restored list is pushed back into the data source and makes booksList non-null, so
        // runRequestIfNeeded does not reload it.
        booksList = savedInstanceState.getParcelable("books");
        if (booksList != null) {
            booksDataSource.addItems(booksList.getBooks());
            checkDownloadAll();
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        if (booksList != null) {
            outState.putParcelable("books", booksList);
        }
    }

    @Override
    protected void configureDataSources(@NonNull LibraryAdapter adapter) {
        adapter.setColumns(1);

        booksDataSource = createBooksDataSource();

        downloadAllDataSource = new DownloadAllDataSource(getContext());

        // Stays hidden until checkDownloadAll finds the last page loaded with some book not yet
        // downloaded.
        downloadAllDataSource.hide();

        adapter.addDataSource(booksDataSource);

        adapter.addDataSource(downloadAllDataSource);

        booksDataSource.setCallback(bookClickListener);
        downloadAllDataSource.setOnClickListener(onDownloadAllClickListener);
    }

    /**
     * Subclasses may override this to supply a different data source; it is called from
     * configureDataSources.
     */
    protected BooksDataSource createBooksDataSource() {
        return new BooksDataSource(getContext());
    }

    @Override
    protected void runRequestIfNeeded() {
        // Page 0 is only requested when nothing is loaded; a null intent sends no request, but
        // progress is still recomputed.
        if (!isProcessing(REQUEST_ID) && booksList == null) {
            Intent dataRequest = getBooksIntent(0);
            if (dataRequest != null) {
                runRequest(REQUEST_ID, BooksList.class, dataRequest);
            }

            checkProgress();
        }
    }

    protected abstract Intent getBooksIntent(int page);

    protected abstract void onBooksLoaded(BooksList booksList);

    @Override
    protected void checkProgress() {
        // A null intent counts as loading. With nothing loaded this gives (true, true); while a
        // later page loads over an existing list it gives (false, true).
        boolean isLoading = isProcessing(REQUEST_ID) || getBooksIntent(0) == null;
        setProgress(isLoading && booksList == null, isLoading);
    }

    @Override
    protected void onScrolledToEnd() {
        super.onScrolledToEnd();

        if (booksList == null) {
            return;
        }

        // For example, with page 2 of 5 loaded, page 3 is requested; at page 5 of 5 nothing
        // happens.
        if (!isProcessing(REQUEST_ID) && booksList.getPage() < booksList.getTotalPages()) {
            Intent dataRequest = getBooksIntent(booksList.getPage() + 1);
            runRequest(REQUEST_ID, BooksList.class, dataRequest);
            checkProgress();
        }
    }

    /**
     * After this, the next runRequestIfNeeded starts again from page 0 and the row stays hidden
     * until a new last page is checked.
     */
    protected void clearBooks() {
        booksList = null;
        booksDataSource.clear();
        downloadAllDataSource.hide();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Download events reach this fragment only while it is resumed.
        HLApplication.get().getDownloadServiceHelper().addListener(downloadListener);

        // Refresh the book items once the list has been laid out.
        recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // The listener removes itself, so the refresh runs once per resume and rebinds
                // items to show download states that changed while away.
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                booksDataSource.notifyDataSetChanged();
            }
        });
    }

    @Override
    public void onPause() {
        super.onPause();
        HLApplication.get().getDownloadServiceHelper().removeListener(downloadListener);
    }

    // endregion Lifecycle

    // region Private

    private void handleResponse(BooksList response) {
        // A copy of this page's books is kept because, for later pages, they are appended to
        // booksList and to the data source separately.
        ArrayList<Book> items = new ArrayList<>(response.getBooks());

        // Pages 0 and 1 both count as a first page: the response replaces booksList, the data
        // source is cleared and the subclass is notified.
        if (response.getPage() <= 1) {
            booksDataSource.clear();
            onBooksLoaded(booksList = response);
        } else {
            // Advancing the page number lets onScrolledToEnd request the following page next time.
            booksList.addAll(items);
            booksList.setPage(response.getPage());
        }

        if (booksList != null && searchNothingFound != null) {
            // A positive total hides the empty-search label; zero shows it.
            if (booksList.getTotal() > 0) {
                searchNothingFound.setVisibility(View.GONE);
            } else {
                searchNothingFound.setVisibility(View.VISIBLE);
            }
        }

        // checkDownloadAll posts its visibility changes to uiHandler, so they run after this call
        // and after the items are added.
        checkDownloadAll();
        booksDataSource.addItems(items);
    }

    private void checkDownloadAll() {
        if (booksList == null) {
            return;
        }

        // The row is only considered once the last page is loaded: page 2 of 3 hides it, while
        // page 3 of 3 checks every loaded book.
        if (booksList.getPage() == booksList.getTotalPages()) {
            boolean allDownloaded = true;
            for (Book book : booksList.getBooks()) {
                DownloadModule downloadModule = ModulesProvider.get().forEvsaNexBook(book);
                if (!downloadModule.isDownloaded()) {
                    allDownloaded = false;
                    break;
                }
            }

            // All downloaded hides the row and shows the finish toast; one missing book shows the
            // row.
            if (allDownloaded) {
                uiHandler.post(hideDownloadAllRunnable);
            } else {
                uiHandler.post(showDownloadAllRunnable);
            }
        } else {
            uiHandler.post(hideDownloadAllRunnable);
        }
    }
    // endregion

    /**
     * Check if we can write to storage and if not - request needed permissions.
     * @return true if writing to storage is already allowed
     */
    public boolean isStoragePermissionGranted() {
        Log.d("BaseLibraryFragment", "isStoragePermissionGranted WRITE_EXTERNAL_STORAGE");
        // Permission is automatically granted on sdk<23 upon installation
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            if (getActivity().checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    == PackageManager.PERMISSION_GRANTED) {
                return true;
            } else {
                // The user's answer goes to requestPermissionLauncher; returning false makes the
                // caller drop the action.
                requestPermissionLauncher.launch(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                return false;
            }
        }
        else {
            return true;
        }
    }

    /**
     * Acts only after progress was reported: hides the frame, shows the toast and resets the flag
     * so the next download shows its progress toast again.
     */
    private void downloadResult(final String resultString) {
        if (isShowProgress) {
            progressFrame.setVisibility(View.GONE);
            Toast.makeText(getActivity(), resultString, Toast.LENGTH_SHORT).show();
            isShowProgress = false;
        }
    }

    /**
     * Implemented by the parent fragment, as the cast in onAttach requires.
     */
    public interface Callback {
        void openBook(Book book, DownloadModule downloadModule);
        void openEvsaNexCategory(String categoryId, String categoryLang);
    }
}
