// Stand-in for Google's consent SDK (ConsentInformation): the consent service can't be reached,
// so an update is answered (posted on the main thread) with the status kept in SharedPreferences,
// UNKNOWN until one is set; with no location service the user counts as in the EEA or unknown.
package com.google.ads.consent;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import java.util.Arrays;
import java.util.List;

public class ConsentInformation {

    private static final String STATUS_KEY = "consent_status";

    private final SharedPreferences preferences;

    private ConsentInformation(Context context) {
        preferences = context.getApplicationContext()
                .getSharedPreferences("consentInformation", Context.MODE_PRIVATE);
    }

    public static ConsentInformation getInstance(Context context) {
        return new ConsentInformation(context);
    }

    public void requestConsentInfoUpdate(String[] publisherIds, ConsentInfoUpdateListener listener) {
        new Handler(Looper.getMainLooper()).post(() -> listener.onConsentInfoUpdated(getConsentStatus()));
    }

    public boolean isRequestLocationInEeaOrUnknown() {
        return true;
    }

    public ConsentStatus getConsentStatus() {
        return ConsentStatus.valueOf(preferences.getString(STATUS_KEY, ConsentStatus.UNKNOWN.name()));
    }

    public void setConsentStatus(ConsentStatus consentStatus) {
        preferences.edit().putString(STATUS_KEY, consentStatus.name()).apply();
    }

    public List<AdProvider> getAdProviders() {
        return Arrays.asList(
                new AdProvider("Example Ad Network", "https://ad-network.example/privacy"),
                new AdProvider("Example Ad Exchange", "https://ad-exchange.example/privacy-policy"));
    }
}
