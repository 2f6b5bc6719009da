/*
 * Stores the consent answer, the EEA-or-unknown flag and the button-order flag as booleans, each
 * read back with its own default when nothing is saved.
 */
package com.soltavik.games.libraries.ads.consent;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Keeps consent, the EEA flag and the button order in "renneTecContent" preferences. apply() writes
 * asynchronously.
 */
public class ConsentStorage {

    public static final String CONSENT_KEY = "rennetec_consent";
    public static final String EEA_KEY = "rennetec_eea";
    public static final String ORDER_KEY = "last_order";
    private static final boolean DEFAULT_BOOL = false;

    private SharedPreferences preferences;

    public ConsentStorage(Context context) {
        this.preferences = context.getSharedPreferences("renneTecContent", Context.MODE_PRIVATE);
    }

    public void saveConsent(boolean consented) {
        preferences.edit().putBoolean(CONSENT_KEY, consented).apply();
    }

    public boolean getConsent() {
        // Defaults to true, so before any answer Admob requests personalized ads and
        // ConsentController seeds PERSONALIZED.
        return preferences.getBoolean(CONSENT_KEY, true);
    }

    public void saveEeaOrUnknown(boolean eea) {
        preferences.edit().putBoolean(EEA_KEY, eea).apply();
    }

    public boolean getEeaOrUnknown() {
        // Defaults to false, so until the first consent-info update the user is treated as outside
        // the EEA.
        return preferences.getBoolean(EEA_KEY, DEFAULT_BOOL);
    }

    public void setPositiveAnswerWasFirst(boolean b) {
        preferences.edit().putBoolean(ORDER_KEY, b).apply();
    }

    public Boolean isPositiveAnswerWasFirst() {
        // Returns a boxed value that callers unbox; it defaults to false.
        return preferences.getBoolean(ORDER_KEY, false);
    }
}
