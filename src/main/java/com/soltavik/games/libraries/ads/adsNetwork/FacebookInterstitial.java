/*
 * Wraps an Audience Network interstitial as an Ad, with the instance acting as the SDK's own
 * listener. The constructor creates the SDK ad in the inherited advertising field. load requests
 * an ad only when none is loaded, and show displays it. The SDK's displayed, dismissed, error,
 * loaded and clicked callbacks are forwarded to adListener as shown, dismissed, failed, loaded and
 * clicked.
 */
package com.soltavik.games.libraries.ads.adsNetwork;

import android.content.Context;
import android.support.annotation.NonNull;

import com.facebook.ads.AdError;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;
import com.soltavik.games.libraries.ads.abstracts.Ad;
import com.soltavik.games.libraries.ads.interfaces.AdListener;

public class FacebookInterstitial extends Ad<InterstitialAd> implements InterstitialAdListener {
    public FacebookInterstitial(Context context, String unitId, @NonNull String tag, @NonNull AdListener adListener) {
        super(tag, adListener);

        advertising = new InterstitialAd(context, unitId);
        // Registering this object makes the overrides below receive the SDK's callbacks.
        advertising.setAdListener(this);

        preLoadSupported = false;
    }

    @Override
    public void load(boolean autoShow) {
        super.load(autoShow);

        if (!isLoaded()) {
            // An exception thrown by loadAd is swallowed, and no listener call is made for it.
            try {
                advertising.loadAd();
            } catch (Exception e) {
            }
        }
    }

    @Override
    public void show() {
        try {
            advertising.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void destroy() {
        super.destroy();
        advertising.destroy();
    }

    @Override
    public boolean isLoaded() {
        return advertising.isAdLoaded();
    }

    @Override
    public void onInterstitialDisplayed(com.facebook.ads.Ad ad) {
        if (adListener != null) {
            adListener.onAdShown(this);
        }
    }

    @Override
    public void onInterstitialDismissed(com.facebook.ads.Ad ad) {
        if (adListener != null) {
            adListener.onAdDismissed(this);
        }
    }

    @Override
    public void onError(com.facebook.ads.Ad ad, AdError adError) {
        if (adListener != null) {
            adListener.onAdFailed(this);
        }
    }

    @Override
    public void onAdLoaded(com.facebook.ads.Ad ad) {
        if (adListener != null) {
            adListener.onAdLoaded(this);
        }
    }

    @Override
    public void onAdClicked(com.facebook.ads.Ad ad) {
        if (adListener != null) {
            adListener.onAdClicked(this);
        }
    }
}
