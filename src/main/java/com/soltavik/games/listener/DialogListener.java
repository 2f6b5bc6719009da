/*
 * Callbacks for a dialog's positive button, negative button and title clicks.
 */
package com.soltavik.games.listener;

public interface DialogListener {
    void onPositiveButtonClicked();
    void onNegativeButtonClicked();
    void onTitleClicked();
}
