/*
 * Asks the user to confirm downloading everything in one category and section for a language. On
 * confirmation it starts the download through DownloadAllHelper and shows a DownloadAllDialog that
 * follows it. The category, section and language travel in the argument bundle built by
 * newInstance and are read back in onCreate, so they survive recreation of the fragment. Both
 * buttons report to the parent fragment through DownloadDialogListener.onDialogHide.
 */
package com.evsanex.hlscreens.downloadall;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import com.evsanex.R;
import com.evsanex.api.evsanex.model.Category;
import com.evsanex.api.evsanex.model.Section;

public class DownloadAllConfirmDialog extends DialogFragment {

    /**
     * Bundle keys shared by newInstance and onCreate; changing one side alone makes onCreate read
     * null.
     */
    public static final String CATEGORY = "category";
    public static final String SECTION = "section";
    public static final String LANG = "lang";

    private Category category;
    private Section section;
    private String lang;
    private DownloadDialogListener listener;

    /**
     * Use this factory rather than setting fields: a recreated fragment is built with the
     * no-argument constructor and gets back only its arguments bundle.
     */
    public static DownloadAllConfirmDialog newInstance(Category category, Section section, String lang) {
        DownloadAllConfirmDialog dialog = new DownloadAllConfirmDialog();

        Bundle args = new Bundle();
        args.putParcelable(CATEGORY, category);
        args.putParcelable(SECTION, section);
        args.putString(LANG, lang);
        dialog.setArguments(args);

        return dialog;
    }

    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);

        // The context must be an Activity, or attaching throws. The listener comes from the parent
        // fragment, so this dialog must be shown from a fragment that implements
        // DownloadDialogListener; any other parent type makes the cast throw.
        if (!(activity instanceof Activity))
            throw new ClassCastException();

        listener = (DownloadDialogListener) getParentFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getArguments is not checked for null because newInstance always sets the bundle.
        category = getArguments().getParcelable(CATEGORY);
        section = getArguments().getParcelable(SECTION);
        lang = getArguments().getString(LANG);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Not cancelable by Back or by touching outside, so the dialog only closes through the two
        // buttons, and each of them calls onDialogHide. DialogFragment sets its own flag on the
        // dialog when it shows it.
        setCancelable(false);
        final AlertDialog dialog = new AlertDialog.Builder(getActivity())
                .setCancelable(false)
                .setMessage(R.string.hl_download_all_dialog_message)
                .setPositiveButton(R.string.book_dialog_ok,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // downloadAll shows the progress dialog in this dialog's fragment
                                // manager, so it gets the same parent fragment, which its own
                                // onAttach casts to the listener.
                                DownloadAllConfirmDialog.this.dismiss();
                                downloadAll();
                                listener.onDialogHide();
                            }
                        }
                )
                .setNegativeButton(R.string.book_dialog_cancel,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // Cancel starts nothing; it only notifies the parent and closes.
                                listener.onDialogHide();
                                DownloadAllConfirmDialog.this.dismiss();
                            }
                        }
                )
                .create();

        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }

    /**
     * The last argument is false here, while the restore helper passes true. The CategoryWrapper
     * returned by download is what the progress dialog uses to follow and cancel this download.
     */
    private void downloadAll() {
        DownloadAllDialog.newInstance(
                DownloadAllHelper.get().download(getActivity(),
                        category.getId(), section.getId(), lang, false)
        ).show(getFragmentManager(), "downloadAllProgress");
    }

    /**
     * Implemented by the parent fragment and also called by DownloadAllDialog when it closes
     * through its buttons.
     */
    public interface DownloadDialogListener {
        void onDialogHide();
    }

}
