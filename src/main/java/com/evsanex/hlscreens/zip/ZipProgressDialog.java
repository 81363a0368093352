/*
 * Shows zipping progress as a percentage and switches to a completion message when the shared
 * ZipHelper finishes. The listener is attached in onResume only while zipping is under way and
 * removed in onPause, so updates reach the dialog only while it is in the foreground. onResume
 * checks isZipping again to catch a finish that happened while paused. Progress counts live in
 * fields that are saved and restored across recreation, and every UI change the listener makes is
 * posted to the UI thread.
 */
package com.evsanex.hlscreens.zip;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;

import androidx.fragment.app.DialogFragment;

import com.evsanex.HLApplication;
import com.evsanex.R;

public class ZipProgressDialog extends DialogFragment {

    public static final String ZIPPED = "zipped";
    public static final String TOTAL = "total";

    public static ZipProgressDialog newInstance() {
        return new ZipProgressDialog();
    }

    private final ZipHelper zipHelper = ZipHelper.get();
    private int zipped;
    /**
     * Starts at 1 so formatMessage can divide before any progress arrives, which gives 0%.
     */
    private int total = 1;
    private AlertDialog alertDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null){
            zipped = savedInstanceState.getInt(ZIPPED);
            total = savedInstanceState.getInt(TOTAL);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        zipHelper.removeListener(listener);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (!zipHelper.isZipping()){
            showSuccessDialog();
        } else {
            zipHelper.addListener(listener);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(ZIPPED, zipped);
        outState.putInt(TOTAL, total);
    }

    /**
     * Stores the latest counts and refreshes the message. onFinish and updateUi post their work
     * through HLApplication, so the dialog is changed on the UI thread whatever thread reports.
     */
    private ZipHelper.ZipListener listener = new ZipHelper.ZipListener() {
        @Override
        public void onProgress(int zipped, int total) {
            ZipProgressDialog.this.zipped = zipped;
            ZipProgressDialog.this.total = total;
            updateUi();
        }

        @Override
        public void onFinish() {
            HLApplication.get().postOnUi(new Runnable() {
                @Override
                public void run() {
                    showSuccessDialog();
                }
            });
        }

        protected void updateUi() {
            HLApplication.get().postOnUi(new Runnable() {
                @Override
                public void run() {
                    alertDialog.setMessage(formatMessage());
                }
            });
        }
    };

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        boolean zipping = zipHelper.isZipping();
        AlertDialog.Builder builder =
                new AlertDialog.Builder(getActivity())
                        .setCancelable(false)
                        .setOnKeyListener(new DialogInterface.OnKeyListener() {
                            @Override
                            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                                // Consumes Back so it cannot close the dialog; other keys pass
                                // through.
                                return keyCode == KeyEvent.KEYCODE_BACK;
                            }
                        });


        // While zipping, the only button cancels the helper. If zipping has already finished, the
        // dialog is built directly in its completion form.
        if (zipping) {
            builder.setMessage(formatMessage())
                    .setPositiveButton(R.string.book_dialog_cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            zipHelper.cancel();
                        }
                    });
        } else {
            builder.setMessage(getString(R.string.hl_zip_complete))
                    .setPositiveButton(getString(R.string.book_dialog_ok), null);
        }

        alertDialog = builder.create();
        alertDialog.setCanceledOnTouchOutside(false);
        return alertDialog;
    }

    /**
     * Reuses the existing dialog instead of building a new one: it changes the message and the
     * positive button text, and sets a View click listener that replaces the button's original
     * action, so pressing it dismisses rather than calling cancel.
     */
    private void showSuccessDialog() {
        alertDialog.setMessage(getString(R.string.hl_zip_complete));
        alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setText(getString(R.string.book_dialog_ok));
        alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }

    private String formatMessage() {
        // Integer percentage: zipped 3 of total 12 gives 300 / 12 = 25, which replaces {0} in the
        // message.
        int percents = zipped * 100 / total;
        return getString(R.string.hl_zipping_dialog_progress_message).replace("{0}", String.valueOf(percents));
    }
}
