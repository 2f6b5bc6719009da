/*
 * Adapts the Chartboost SDK, which is driven through static calls, to the Ad interface for
 * interstitials at the single location "Default". The constructor starts the SDK with the app id
 * and signature, installs a Delegate and immediately runs the SDK's onCreate and onStart for the
 * launcher activity. The lifecycle overrides then forward the activity's later events. load and
 * show go straight to the SDK by location, and the Delegate turns SDK callbacks into calls on
 * adListener.
 */
package com.soltavik.games.libraries.ads.adsNetwork;

import android.app.Activity;
import android.support.annotation.NonNull;

import com.chartboost.sdk.Chartboost;
import com.chartboost.sdk.ChartboostDelegate;
import com.chartboost.sdk.Model.CBError;
import com.soltavik.games.libraries.ads.abstracts.Ad;
import com.soltavik.games.libraries.ads.interfaces.AdListener;

public class ChartboostInterstitial extends Ad<Object> {
    private Activity launcherActivity;

    public ChartboostInterstitial(@NonNull Activity launcherActivity, String tag, String appId, String appSignature, AdListener adListener) {
        super(tag, adListener);
        this.launcherActivity = launcherActivity;

        preLoadSupported = false;
        // Every has, cache and show call in this class uses this one placement name.
        location = "Default";

        Chartboost.startWithAppId(launcherActivity, appId, appSignature);
        // The delegate is installed before auto caching is enabled, so that caching results reach
        // adListener through it.
        Chartboost.setDelegate(new Delegate());
        Chartboost.setShouldRequestInterstitialsInFirstSession(true);
        Chartboost.setAutoCacheAds(true);
        Chartboost.setShouldDisplayLoadingViewForMoreApps(false);

        // Brings the SDK into the started state for launcherActivity right away; create and start
        // repeat these calls when the host forwards them.
        Chartboost.onCreate(launcherActivity);
        Chartboost.onStart(launcherActivity);
    }
    @Override
    public boolean isLoaded() {
        return Chartboost.hasInterstitial(location);
    }

    @Override
    public void load(boolean autoShow) {
        super.load(autoShow);

        // An ad that is already cached is reported at once. Otherwise caching starts, and
        // Delegate.didCacheInterstitial or didFailToLoadInterstitial reports the outcome later.
        if (Chartboost.hasInterstitial(location)) {
            if (adListener != null) {
                adListener.onAdLoaded(this);
            }
        } else {
            Chartboost.cacheInterstitial(location);
        }
    }

    @Override
    public void show() {
        super.show();
        Chartboost.showInterstitial(location);
    }

    @Override
    public boolean backPressed() {
        // Returns the SDK's answer on whether it handled the back press.
        return Chartboost.onBackPressed();
    }

    @Override
    public void create() {
        Chartboost.onCreate(launcherActivity);
    }

    @Override
    public void start() {
        Chartboost.onStart(launcherActivity);
    }

    @Override
    public void resume() {
        Chartboost.onResume(launcherActivity);
    }

    @Override
    public void pause() {
        Chartboost.onPause(launcherActivity);
    }

    @Override
    public void stop() {
        Chartboost.onStop(launcherActivity);
    }

    @Override
    public void destroy() {
        Chartboost.onDestroy(launcherActivity);
    }

    class Delegate extends ChartboostDelegate {
        @Override
        public boolean shouldRequestInterstitial(String location) {
            return super.shouldRequestInterstitial(location);
        }

        @Override
        public boolean shouldDisplayInterstitial(String location) {
            return super.shouldDisplayInterstitial(location);
        }

        @Override
        public void didDisplayInterstitial(String location) {
            super.didDisplayInterstitial(location);

            if (adListener != null) {
                adListener.onAdShown(ChartboostInterstitial.this);
            }
        }

        @Override
        public void didCacheInterstitial(String location) {
            super.didCacheInterstitial(location);
            if (adListener != null) {
                adListener.onAdLoaded(ChartboostInterstitial.this);
            }
        }

        @Override
        public void didFailToLoadInterstitial(String location, CBError.CBImpressionError error) {
            if (adListener != null) {
                adListener.onAdFailed(ChartboostInterstitial.this);
            }
            super.didFailToLoadInterstitial(location, error);
        }

        @Override
        public void didDismissInterstitial(String location) {
            // It is dismissal, not didCloseInterstitial, that reaches adListener as onAdDismissed.
            if (adListener != null) {
                adListener.onAdDismissed(ChartboostInterstitial.this);
            }
            super.didDismissInterstitial(location);
        }

        @Override
        public void didCloseInterstitial(String location) {
            super.didCloseInterstitial(location);
        }

        @Override
        public void didClickInterstitial(String location) {
            if (adListener != null) {
                adListener.onAdClicked(ChartboostInterstitial.this);
            }
            super.didClickInterstitial(location);
        }
    }
}
