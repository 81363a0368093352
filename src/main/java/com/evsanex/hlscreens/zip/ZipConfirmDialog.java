/*
 * Asks the user to confirm zipping in a dialog that cannot be cancelled. On yes it dismisses
 * itself, starts the shared ZipHelper's zipping and shows a ZipProgressDialog through the same
 * fragment manager; on no it only dismisses.
 */
package com.evsanex.hlscreens.zip;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import com.evsanex.R;

public class ZipConfirmDialog extends DialogFragment {

    /**
     * An arguments bundle is attached but left empty; nothing here reads it.
     */
    public static ZipConfirmDialog newInstance() {
        ZipConfirmDialog fragment = new ZipConfirmDialog();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Activity activity = (Activity) context;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        AlertDialog dialog = new AlertDialog.Builder(getActivity())
                .setCancelable(false)
                .setMessage(R.string.hl_zip_message)
                .setPositiveButton(R.string.hl_yes, (d, which) -> {
                    dismiss();
                    zipFiles();
                })
                .setNegativeButton(R.string.hl_no, (d, which) -> dismiss())
                .create();
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }

    /**
     * Starts zipping first, then shows the progress dialog, which picks its progress or completion
     * layout from ZipHelper.isZipping when it is built.
     */
    private void zipFiles() {
        ZipHelper.get().zipFiles();
        ZipProgressDialog.newInstance().show(getFragmentManager(), "zipProgressDialog");
    }
}
