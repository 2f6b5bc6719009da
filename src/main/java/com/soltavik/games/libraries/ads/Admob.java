/*
 * Wraps one AdMob interstitial for the app. The constructor initializes the Mobile Ads SDK,
 * creates the interstitial and registers this object as its listener, so the SDK callbacks below
 * fire for that ad. load() requests an ad built by getAdRequest, and show() displays it once it
 * has loaded. The load, open, click and close callbacks are forwarded to the LocalAdListener,
 * while load failures are logged and sent to Crashlytics instead.
 */
package com.soltavik.games.libraries.ads;

import android.content.Context;
import android.os.Bundle;

import com.crashlytics.android.Crashlytics;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.soltavik.games.libraries.ads.consent.ConsentStorage;

import io.reactivex.Completable;
import io.reactivex.android.schedulers.AndroidSchedulers;

import timber.log.Timber;

public class Admob extends AdListener {

    private static final String LOG_TAG = "Admob";
    private static final String NAME = "admob";
    /**
     * Receives the forwarded SDK events; opens and clicks are tagged with NAME.
     */
    private final LocalAdListener listener;
    private final ConsentStorage consentStorage;

    private InterstitialAd ad;

    public Admob(Context context, LocalAdListener listener, ConsentStorage consentStorage) {
        this.listener = listener;
        this.consentStorage = consentStorage;
        MobileAds.initialize(context, "ca-app-pub-0000000000000000~0000000000");
        ad = new InterstitialAd(context);
        ad.setAdListener(this);
        ad.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
    }

    public void load() {
        Timber.tag(LOG_TAG).i("load ad");
        // The action runs on the Android main thread. It returns early when an ad is already
        // loaded or a request is in flight, so repeated calls start at most one request.
        Completable.fromAction(() -> {
            if (ad.isLoaded()) return;
            if (ad.isLoading()) return;
            ad.loadAd(getAdRequest());
        }).subscribeOn(AndroidSchedulers.mainThread())
                .subscribe();
    }

    private AdRequest getAdRequest() {
        AdRequest.Builder builder = new AdRequest.Builder();

        addDebugInfo(builder);

        addGdprInfo(builder);
        // Every request is marked child-directed, whatever the consent state.
        builder.tagForChildDirectedTreatment(true);
        return builder.build();
    }

    public boolean show() {
        if (ad == null || !ad.isLoaded()) return false;
        ad.show();
        return true;
    }

    private void addDebugInfo(AdRequest.Builder builder) {
    }

    private void addGdprInfo(AdRequest.Builder builder) {
        // Non-personalized ads are requested only for a user in, or possibly in, the EEA who has
        // not consented. For example, stored EEA true and consent false gives true here. With
        // nothing stored, the defaults are EEA false and consent true, so personalized ads are
        // requested.
        boolean needShowConsent = consentStorage.getEeaOrUnknown() && !consentStorage.getConsent();
        Timber.tag(LOG_TAG).w("Non personalized %s", needShowConsent);
        if (needShowConsent) {
            // request non-personalized ads
            Bundle extras = new Bundle();
            // An "npa" extra set to "1" asks AdMob for non-personalized ads.
            extras.putString("npa", "1");
            builder.addNetworkExtrasBundle(AdMobAdapter.class, extras);
        }
    }

    @Override
    public void onAdLoaded() {
        super.onAdLoaded();
        listener.onAdLoaded();
    }

    @Override
    public void onAdFailedToLoad(int i) {
        super.onAdFailedToLoad(i);
        Throwable throwable = new Throwable(getMessage(i));
        Timber.tag(LOG_TAG).e(throwable, "onAdFailedToLoad");
        Crashlytics.logException(throwable);
    }

    @Override
    public void onAdOpened() {
        super.onAdOpened();
        listener.onAdOpened(NAME);
    }

    @Override
    public void onAdClicked() {
        super.onAdClicked();
        listener.onAdClicked(NAME);
    }

    @Override
    public void onAdClosed() {
        super.onAdClosed();
        listener.onAdClosed();
    }

    /**
     * Maps the SDK's load error codes 0 to 3 to their names and keeps any other code as a number
     * in the message.
     */
    private String getMessage(int i) {
        switch (i) {
            case 0:
                return "INTERNAL_ERROR";
            case 1:
                return "INVALID_REQUEST";
            case 2:
                return "NETWORK_ERROR";
            case 3:
                return "NO_FILL";
            default:
                return "Unknown code: " + i;
        }
    }

    public boolean isLoaded() {
        return ad.isLoaded();
    }
}
