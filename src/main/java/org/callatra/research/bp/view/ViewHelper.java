/*
 * Shows a modal alert with the standard error title, the given message and an OK button with no
 * listener. It does nothing if the context is null.
 */
package org.callatra.research.bp.view;

import android.app.AlertDialog;
import android.content.Context;

import org.callatra.research.bp.R;

public class ViewHelper {

    public static void showErrorMessage(Context context, String text) {
        if (context == null) {
            return;
        }
        new AlertDialog.Builder(context)
                .setTitle(R.string.bp_error)
                .setMessage(text)
                .setPositiveButton(R.string.rsb_BUTTON_OK, null)
                .create()
                .show();
    }

}
