/*
 * Builds and shows an alert dialog with a message and two buttons, wires each button and the title
 * view to the matching DialogListener callback, and returns the dialog already shown.
 */
package com.soltavik.games.libraries.ui.dialog;

import android.app.Activity;
import android.support.v7.app.AlertDialog;
import android.view.View;

import com.soltavik.games.R;
import com.soltavik.games.listener.DialogListener;

/**
 * A yes/no question whose buttons and title report to a DialogListener.
 */
public class ConfirmDialog {

    /**
     * @param customTitle a view shown as the title in place of title, or null
     */
    public static AlertDialog gameDialog(final DialogListener listener, Activity activity, View customTitle,
                                         String title, String message, String positive, String negative) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                .setMessage(message)
                .setPositiveButton(positive, (dialog, which) -> listener.onPositiveButtonClicked())
                .setNegativeButton(negative, (dialog, which) -> listener.onNegativeButtonClicked());
        if (customTitle != null) {
            builder.setCustomTitle(customTitle);
        } else {
            builder.setTitle(title);
        }

        // show() creates the dialog's views, so the title lookup below has to come after it.
        AlertDialog dialog = builder.show();

        // With no custom title the built-in title view is used; if it is not found, the title gets
        // no click listener.
        View titleView = customTitle != null ? customTitle : dialog.findViewById(R.id.alertTitle);
        if (titleView != null) {
            titleView.setOnClickListener(v -> listener.onTitleClicked());
        }
        return dialog;
    }
}
