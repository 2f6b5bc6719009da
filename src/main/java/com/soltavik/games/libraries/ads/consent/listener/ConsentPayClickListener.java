/*
 * Declares one no-argument callback with no result for implementers to receive.
 */
package com.soltavik.games.libraries.ads.consent.listener;

public interface ConsentPayClickListener {

    void onConsentPayClick();
}
