/*
 * Shows the progress of one download run by DownloadAllHelper as a single percentage across three
 * phases: caching authors, caching books, then downloading. While the fragment is resumed, its
 * listener receives the helper's callbacks; each callback stores counters and the current phase,
 * then posts a message update to the UI thread. The counters and phase go into the saved instance
 * state, so a recreated dialog starts from the last known percentage. When the helper stops
 * reporting the download as running, on resume or through onFinished, the same AlertDialog
 * switches to a completion message with an OK button.
 */
package com.evsanex.hlscreens.downloadall;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;

import androidx.fragment.app.DialogFragment;

import com.evsanex.HLApplication;
import com.evsanex.R;
import com.evsanex.hlscreens.downloadall.DownloadAllHelper.CategoryWrapper;

public class DownloadAllDialog extends DialogFragment {

    /**
     * CATEGORY keys the argument bundle; the other keys are for the saved instance state.
     */
    public static final String CATEGORY = "category";
    public static final String DOWNLOADED = "downloaded";
    public static final String TOTAL = "total";
    public static final String AUTHORS_CACHED = "authorsCached";
    public static final String AUTHORS_TOTAL = "authorsTotal";
    public static final String BOOKS_CACHED = "booksCached";
    public static final String BOOKS_TOTAL = "booksTotal";
    public static final String STATE = "state";

    private CategoryWrapper categoryWrapper;
    private final DownloadAllHelper downloadAllHelper = DownloadAllHelper.get();
    private DownloadAllConfirmDialog.DownloadDialogListener callback;

    private AlertDialog alertDialog;

    private int downloaded;
    /**
     * total and authorsTotal start at 1 so the ratio in calculateProgress is defined before the
     * first callback. booksTotal starts at 0 but is only read in the Books state, which a callback
     * sets together with it.
     */
    private int total = 1;
    private int authorsCached;
    private int authorsTotal = 1;
    private int booksCached;
    private int booksTotal;
    private State state = State.Authors;

    public static DownloadAllDialog newInstance(CategoryWrapper category) {
        DownloadAllDialog dialog = new DownloadAllDialog();

        Bundle args = new Bundle();
        args.putParcelable(CATEGORY, category);
        dialog.setArguments(args);

        return dialog;
    }

    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);

        if (!(activity instanceof Activity))
            throw new ClassCastException();

        // The confirm dialog shows this one in its own fragment manager, so both dialogs share the
        // same parent fragment as listener.
        callback = (DownloadAllConfirmDialog.DownloadDialogListener) getParentFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        categoryWrapper = getArguments().getParcelable(CATEGORY);

        if (savedInstanceState != null) {
            downloaded = savedInstanceState.getInt(DOWNLOADED);
            total = savedInstanceState.getInt(TOTAL);
            authorsCached = savedInstanceState.getInt(AUTHORS_CACHED);
            authorsTotal = savedInstanceState.getInt(AUTHORS_TOTAL);
            booksCached = savedInstanceState.getInt(BOOKS_CACHED);
            booksTotal = savedInstanceState.getInt(BOOKS_TOTAL);
            // valueOf needs exactly a name written by onSaveInstanceState.
            state = State.valueOf(savedInstanceState.getString(STATE));
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Callbacks that arrive while paused are missed, but each callback carries absolute
        // counts, so the next one brings the message up to date.
        downloadAllHelper.removeListener(listener);
    }

    @Override
    public void onResume() {
        super.onResume();

        // If the download ended while paused, onFinished never reached this listener, so
        // completion is applied here. onResume comes after onStart has shown the dialog, so
        // getButton no longer returns null.
        if (!downloadAllHelper
                .isDownloading(categoryWrapper.category, categoryWrapper.section, categoryWrapper.lang)) {
            showSuccessDialog();
        } else {
            downloadAllHelper.addListener(listener);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(DOWNLOADED, downloaded);
        outState.putInt(TOTAL, total);
        outState.putInt(AUTHORS_CACHED, authorsCached);
        outState.putInt(AUTHORS_TOTAL, authorsTotal);
        outState.putInt(BOOKS_CACHED, booksCached);
        outState.putInt(BOOKS_TOTAL, booksTotal);
        outState.putString(STATE, state.name());
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The initial contents depend on whether the download is still running when the dialog is
        // built, for example after recreation. The key listener returns true for Back, so Back is
        // consumed and does nothing.
        boolean isDownloading = downloadAllHelper
                .isDownloading(categoryWrapper.category, categoryWrapper.section, categoryWrapper.lang);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setCancelable(false)
                .setOnKeyListener((dialogInterface, keyCode, keyEvent) -> keyCode == KeyEvent.KEYCODE_BACK);
        if (isDownloading) {
            builder.setMessage(formatMessage())
                    .setPositiveButton(R.string.book_dialog_cancel, (dialogInterface, whichButton) -> {
                        // The AlertDialog closes itself after the button click; the parent is told
                        // through onDialogHide.
                        downloadAllHelper.cancelDownload(categoryWrapper);
                        callback.onDialogHide();
                    });
        } else {
            builder.setMessage(getString(R.string.hl_download_all_download_complete))
                    .setPositiveButton(getString(R.string.book_dialog_ok), null);
        }
        alertDialog = builder.create();
        alertDialog.setCanceledOnTouchOutside(false);
        return alertDialog;
    }

    /**
     * Changes the showing dialog in place. A listener set directly on the Button replaces
     * AlertDialog's automatic close, so dismiss() must close the fragment before the parent is
     * notified.
     */
    private void showSuccessDialog() {
        alertDialog.setMessage(getString(R.string.hl_download_all_download_complete));
        alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setText(getString(R.string.book_dialog_ok));
        alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(view -> {
            dismiss();
            callback.onDialogHide();
        });
    }

    /**
     * The weights split 100 percent as 1 for authors, 49 for books and 50 for downloading. For
     * example, Books with 10 of 20 gives (int)(0.5*49)=24 plus 1, so 25. Download with 30 of 40
     * gives (int)(0.75*50)=37 plus 49 and 1, so 87.
     */
    private String formatMessage() {
        int progress = 0;
        if (state == State.Authors)
            progress = calculateProgress(authorsCached, authorsTotal, 1);
        else if (state == State.Books)
            progress = calculateProgress(booksCached, booksTotal, 49, 1);
        else if (state == State.Download)
            progress = calculateProgress(downloaded, total, 50, 49, 1);
        // Plain text replacement of the {0} placeholder, not a MessageFormat.
        return getString(R.string.hl_download_all_dialog_progress_message)
                .replace("{0}", String.valueOf(progress));
    }

    /**
     * Scales downloaded/total by weight, truncates toward zero, then adds the weights of the
     * earlier phases. The division is in float, so 0 of 0 gives NaN, which the int cast turns into
     * 0.
     */
    private static int calculateProgress(int downloaded, int total, int weight, int... previousWeights) {
        int result = (int) (((float) downloaded / total) * weight);

        if (previousWeights != null) {
            for (int previousWeight : previousWeights) {
                result += previousWeight;
            }
        }

        return result;
    }

    /**
     * Kept in a field so onResume and onPause add and remove the same instance. The category
     * argument of each callback is not compared with categoryWrapper. Fields are written on the
     * calling thread; the dialog itself is touched only inside postOnUi.
     */
    private DownloadAllHelper.DownloadAllListener listener = new DownloadAllHelper.DownloadAllListener() {
        @Override
        public void onAuthorsPreCacheProgress(CategoryWrapper category, int downloaded, int total) {
            // The phase is set by every callback, so the message always follows the latest
            // callback.
            state = State.Authors;
            DownloadAllDialog.this.authorsCached = downloaded;
            DownloadAllDialog.this.authorsTotal = total;
            updateUi();
        }

        @Override
        public void onBooksPreCacheProgress(CategoryWrapper category, int downloaded, int total) {
            state = State.Books;
            DownloadAllDialog.this.booksCached = downloaded;
            DownloadAllDialog.this.booksTotal = total;
            updateUi();
        }

        @Override
        public void onDownloadProgress(CategoryWrapper category, int downloaded, int total) {
            state = State.Download;
            DownloadAllDialog.this.downloaded = downloaded;
            DownloadAllDialog.this.total = total;
            updateUi();
        }

        protected void updateUi() {
            HLApplication
                    .get()
                    .postOnUi(() -> alertDialog.setMessage(formatMessage()));
        }

        @Override
        public void onFinished(CategoryWrapper category) {
            // Switches to the completion state on the UI thread, as in onResume.
            HLApplication.get()
                    .postOnUi(() -> showSuccessDialog());
        }
    };

    /**
     * Phases in the order they report. Their names are stored in the saved state through name(),
     * so renaming a constant breaks restoring.
     */
    enum State {
        Authors,
        Books,
        Download
    }

}
