/*
 * Adapts the IronSource interstitial SDK to the Ad contract. The constructor initialises the SDK
 * with the configured app key, passing consent first when consent storage reports EEA or unknown.
 * When subscribed, load either emits success at once if an interstitial is already ready, or posts
 * to the main thread to register a Listener tied to that subscriber and start loading. The
 * Listener emits the load outcome, records lastError, and forwards open, close, click and
 * show-failure events to the ad listener. show and the pause/resume hooks go straight to the SDK.
 */
package com.rennetec.network;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.rennetec.RennetecCrashlyticsUtils;
import com.rennetec.consent.ConsentStorage;
import com.google.gson.JsonObject;
import com.ironsource.mediationsdk.IronSource;
import com.ironsource.mediationsdk.logger.IronSourceError;
import com.ironsource.mediationsdk.sdk.InterstitialListener;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.annotations.NonNull;

import timber.log.Timber;

public class IronSourceNetwork extends Ad<Object> {
    private static final String TAG = "Rennetec_IronSource";
    private final String name;
    private Activity activity;

    public IronSourceNetwork(Activity activity, JsonObject configuration, ConsentStorage consentStorage) {
        this.activity = activity;
        String appKey = configuration.get("appKey").getAsString();
        // The name keeps only the last three characters of the key, so "abc12345" becomes
        // "IronSource_id_345"; a key shorter than three characters makes substring throw here.
        name = "IronSource_id_" + appKey.substring(appKey.length() - 3);
        // Consent is set before init so it is in place when the SDK starts.
        if (consentStorage.getEeaOrUnknown()) {
            IronSource.setConsent(consentStorage.getConsent());
        }
        IronSource.init(activity, appKey);
    }

    @Override
    public Observable<AdRequest> load(@NonNull Bundle data) {
        Timber.tag(TAG).i("load ad");
        // This is cleared when load is called, not when the Observable is subscribed.
        lastError = null;
        return Observable.create(subscriber -> {
            // Readiness is read from the SDK, so an interstitial loaded earlier is reused without
            // another SDK load.
            if (isLoaded()) {
                emit(subscriber, true);
                return;
            }

            setLoading(true);
            // SDK calls run on the main looper, so the listener is registered and loading starts
            // only after this subscribe call has returned.
            new Handler(Looper.getMainLooper()).post(() -> {
                try {
                    // The SDK holds a single interstitial listener, so each load replaces the
                    // previous one and only the latest subscriber receives callbacks.
                    IronSource.setInterstitialListener(new Listener(subscriber));
                    IronSource.loadInterstitial();
                } catch (Exception e) {
                    // A synchronous SDK failure is reported through the same emitter as an
                    // asynchronous load failure.
                    lastError = e.toString();
                    RennetecCrashlyticsUtils.logException(e);
                    emit(subscriber, false);
                }
            });
        });
    }

    @Override
    public void show() {
        if (isLoaded()) {
            IronSource.showInterstitial();
        }
    }

    @Override
    public boolean isLoading() { return this.loading; }

    @Override
    public boolean isLoaded() {
        // This depends on the SDK's global state, not on anything stored in this instance.
        return IronSource.isInterstitialReady();
    }

    @Override
    public String getAnName() {
        return name;
    }

    @Override
    public void onResume() {
        IronSource.onResume(activity);
    }

    @Override
    public void onDestroy() {}

    @Override
    public void onPause() {
        IronSource.onPause(activity);
    }

    @Override
    public boolean isPreloadSupported() {
        return false;
    }

    private class Listener implements InterstitialListener {
        private ObservableEmitter<AdRequest> subscriber;

        public Listener(ObservableEmitter<AdRequest> subscriber) {
            this.subscriber = subscriber;
        }

        //Invoked when the interstitial ad was loaded successfully.
        @Override
        public void onInterstitialAdReady() {
            emit(subscriber, true);
        }

        //Invoked when the interstitial ad failed to load.
        @Override
        public void onInterstitialAdLoadFailed(IronSourceError error) {
            // The full error is sent to crash reporting, while lastError keeps only the message.
            RennetecCrashlyticsUtils.logException(new Throwable(String.format("IronSource onInterstitialAdLoadFailed error: %s",
                    error.toString())));
            lastError = error.getErrorMessage();
            emit(subscriber, false);
        }

        //Invoked when the Interstitial Ad Unit has opened
        @Override
        public void onInterstitialAdOpened() {
            if (getAdListener() != null) getAdListener().onAdOpened(IronSourceNetwork.this);
        }

        //Invoked when the ad is closed and the user can return to the app.
        @Override
        public void onInterstitialAdClosed() {
            if (getAdListener() != null) getAdListener().onAdClosed(IronSourceNetwork.this);
        }

        // Invoked when the interstitial ad failed to show.
        @Override
        public void onInterstitialAdShowFailed(IronSourceError error) {
            lastError = error.getErrorMessage();
            // Show failures go to the ad listener, because the load emitter has already been
            // answered by then.
            if (getAdListener() != null) getAdListener().onAdFailed();
        }

        // Invoked when the end user clicked on the interstitial ad
        @Override
        public void onInterstitialAdClicked() {
            if (getAdListener() != null) getAdListener().onAdClicked(IronSourceNetwork.this);
        }

        @Override
        public void onInterstitialAdShowSucceeded() {}
    }
}
