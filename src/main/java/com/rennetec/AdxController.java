/*
 * Loads and holds one ad at a time, which is shared across all instances through static fields,
 * and forwards the ad's lifecycle callbacks to a single static listener. loadAdx starts an AdxAd
 * load and takes its first result or error on the main thread. It then records a fill or no-fill
 * analytics event and stores the ad if it loaded. showAdx needs isAdxLoaded to be true first, and
 * closing the ad clears it so that a new load can start.
 */
package com.rennetec;

import android.content.Context;
import android.text.TextUtils;

import com.rennetec.consent.ConsentStorage;
import com.rennetec.network.Ad;
import com.rennetec.network.AdRequest;
import com.rennetec.network.AdxAd;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;

import java.util.Collections;

public class AdxController implements InnerAdListener {
    /**
     * Static, so the in-flight load and the held ad are shared by every controller instance.
     */
    private static Disposable loadingAdx;
    private static Ad soloAdx;
    private final ConsentStorage consentStorage;
    private final WaterfallAnalytics analytics;

    /**
     * Also static, so calling setAdxListener on any instance replaces the listener for all of
     * them.
     */
    private static AdxListener adxListener;

    public AdxController(ConsentStorage consentStorage, WaterfallAnalytics analytics) {
        this.consentStorage = consentStorage;
        this.analytics = analytics;
    }

    public void loadAdx(Context context) {
        // At most one load runs at a time, and while an unshown ad is held, later calls do nothing.
        if (isAdxLoaded() || isAdxLoading()) {
            return;
        }

        AdxAd adxAd = new AdxAd(context, consentStorage);
        adxAd.setAdListener(this);
        // firstOrError keeps only the first emitted request; if the stream completes empty,
        // handleAdxError runs instead of handleAdx.
        loadingAdx = adxAd.load(null)
                .firstOrError()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::handleAdx, this::handleAdxError);
    }

    private void handleAdx(AdRequest request) {
        // For example, a failed request with an empty last error is reported as "No Fill
        // (Timeout)", while an error text "x" gives "No Fill (x)".
        sendEvent(request.isLoaded(), request.getAd().getLastError());
        if (request.isLoaded()) {
            soloAdx = request.getAd();
            onAdLoaded(soloAdx);
        } else {
            onAdFailed();
        }
        // Clearing the handle lets a later loadAdx start again after a no-fill.
        loadingAdx = null;
    }

    private void sendEvent(boolean fill, String error) {
        analytics.sendEvent("Request adx", Collections.singletonList("Status"), Collections.singletonList(fill ? "Fill" : "No Fill " + (TextUtils.isEmpty(error) ? "(Timeout)" : "(" + error + ")")));
    }

    private void handleAdxError(Throwable error) {
        // On an error no analytics event is sent and the listener is not told; only this clearing
        // allows a retry.
        loadingAdx = null;
        RennetecCrashlyticsUtils.logException(error);
    }

    private boolean isAdxLoading() {
        // A disposed handle counts as not loading, so it does not block a new load.
        return loadingAdx != null && !loadingAdx.isDisposed();
    }

    public boolean isAdxLoaded() {
        return soloAdx != null;
    }

    public void showAdx() {
        // soloAdx is null before a fill and after a close, so callers must check isAdxLoaded
        // first.
        soloAdx.show();
    }

    public void setAdxListener(AdxListener adxListener) {
        AdxController.adxListener = adxListener;
    }

    @Override
    public void onAdLoaded(Ad ad) {
        if (adxListener != null) {
            adxListener.onAdxLoaded();
        }
    }

    @Override
    public void onAdFailed() {
        if (adxListener != null) {
            adxListener.onAdxFailed();
        }
    }

    @Override
    public void onAdOpened(Ad ad) {
        if (adxListener != null) {
            adxListener.onAdxOpened();
        }
    }

    @Override
    public void onAdClicked(Ad ad) {
        if (adxListener != null) {
            adxListener.onAdxClicked();
        }
    }

    @Override
    public void onAdClosed(Ad ad) {
        // A shown ad is used up; clearing it lets the next loadAdx fetch a new one.
        soloAdx = null;
        if (adxListener != null) {
            adxListener.onAdxClosed();
        }
    }
}
