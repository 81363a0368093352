package com.evsanex.hlscreens.main.privacypolicy;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.evsanex.R;

/**
 * Privacy policy dialog with clickable links and accept and decline buttons. Both buttons report
 * to the host's NoticeDialogListener, and AlertDialog dismisses the dialog after either click.
 */
public class PrivacyPolicyFragment extends DialogFragment {

    public static PrivacyPolicyFragment newInstance() {
        return new PrivacyPolicyFragment();
    }

    /* The activity that creates an instance of this dialog fragment must
     * implement this interface in order to receive event callbacks.
     * Each method passes the DialogFragment in case the host needs to query it. */
    public interface NoticeDialogListener {
        void onDialogPositiveClick(DialogFragment dialog);

        void onDialogNegativeClick(DialogFragment dialog);
    }

    // Use this instance of the interface to deliver action events
    NoticeDialogListener mListener;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Verify that the host activity implements the callback interface
        Activity activity = (Activity) context;
        try {
            // Instantiate the NoticeDialogListener so we can send events to the host
            mListener = (NoticeDialogListener) activity;
        } catch (ClassCastException e) {
            // The activity doesn't implement the interface, throw exception
            throw new ClassCastException(activity.toString()
                    + " must implement NoticeDialogListener");
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.privacy_policy_dialog, container, false);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // Get the layout inflater
        LayoutInflater inflater = getActivity().getLayoutInflater();
        // A null parent is passed because AlertDialog supplies the container through setView.
        View view = inflater.inflate(R.layout.privacy_policy_dialog, null);

        TextView linkGoogle = view.findViewById(R.id.ppLinkGoogle);
        // Without LinkMovementMethod the links in these texts are drawn but do not respond to
        // taps. The same applies to the two views below.
        linkGoogle.setMovementMethod(LinkMovementMethod.getInstance());

        TextView linkClicky = view.findViewById(R.id.ppLinkClicky);
        linkClicky.setMovementMethod(LinkMovementMethod.getInstance());

        TextView linkEmail = view.findViewById(R.id.ppEmail);
        linkEmail.setMovementMethod(LinkMovementMethod.getInstance());

        // Set the inflated layout for the dialog
        builder.setView(view)
                // Add action buttons
                .setPositiveButton(R.string.dg_accept, (dialog, id) ->
                        mListener.onDialogPositiveClick(PrivacyPolicyFragment.this))
                .setNegativeButton(R.string.dg_decline, (dialog, id) ->
                        mListener.onDialogNegativeClick(PrivacyPolicyFragment.this));
        return builder.create();
    }
}
