/*
 * Declares one no-argument query that implementers answer with a boolean.
 */
package com.soltavik.games.libraries.ads.consent.listener;

public interface ConsentPremiumListener {

    boolean isConsentPremium();

}
