/*
 * Declares one no-argument callback, dialogClosed, with no result, for implementers.
 */
package com.soltavik.games.libraries.ads.consent.listener;

public interface OnConsentDialogListener {

    void dialogClosed();
}
