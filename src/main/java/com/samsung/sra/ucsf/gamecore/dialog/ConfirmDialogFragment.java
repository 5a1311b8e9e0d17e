/*
 * Builds a two-button confirmation dialog from string resource ids kept in the fragment arguments,
 * so the texts survive recreation. The click listener cannot go into the arguments and lives only
 * in a field. After the activity is recreated, a host looks the dialog up by its tag and hands the
 * listener back with restorePositiveListener; until then the positive button only closes the
 * dialog.
 */
package com.samsung.sra.ucsf.gamecore.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.StringRes;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;

/**
 * A dialog with a title, a message and two buttons. The positive button calls the listener; the
 * negative one only closes the dialog.
 */
public class ConfirmDialogFragment extends DialogFragment {
    public static final String TAG = "ConfirmDialogFragment";

    private static final String ARG_TITLE = "ARG_TITLE";
    private static final String ARG_MESSAGE = "ARG_MESSAGE";
    private static final String ARG_POSITIVE = "ARG_POSITIVE";
    private static final String ARG_NEGATIVE = "ARG_NEGATIVE";

    /**
     * Passed to the positive button when onCreateDialog builds the dialog, so a change made after
     * that does not reach the built dialog.
     */
    private DialogInterface.OnClickListener positiveListener;

    /**
     * All four values are string resource ids, and onCreateDialog reads them back with getInt.
     */
    public static ConfirmDialogFragment newInstance(@StringRes int title, @StringRes int message,
                                                    @StringRes int positiveLabel, @StringRes int negativeLabel) {
        ConfirmDialogFragment fragment = new ConfirmDialogFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_TITLE, title);
        args.putInt(ARG_MESSAGE, message);
        args.putInt(ARG_POSITIVE, positiveLabel);
        args.putInt(ARG_NEGATIVE, negativeLabel);
        fragment.setArguments(args);
        return fragment;
    }

    public void setPositiveListener(DialogInterface.OnClickListener listener) {
        positiveListener = listener;
    }

    /**
     * Gives a dialog that was restored with its activity under this tag the listener it lost.
     */
    public static void restorePositiveListener(FragmentManager manager, String tag,
                                               DialogInterface.OnClickListener listener) {
        ConfirmDialogFragment restored = (ConfirmDialogFragment) manager.findFragmentByTag(tag);
        // When no fragment is found under the tag, as when no dialog was showing, there is nothing
        // to restore.
        if (restored != null) {
            restored.setPositiveListener(listener);
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();
        return new AlertDialog.Builder(getActivity())
                .setTitle(args.getInt(ARG_TITLE))
                .setMessage(args.getInt(ARG_MESSAGE))
                .setPositiveButton(args.getInt(ARG_POSITIVE), positiveListener)
                .setNegativeButton(args.getInt(ARG_NEGATIVE), null)
                .create();
    }
}
