/*
 * Coordinates interstitial ads and the consent prompt for non-premium users. The constructor
 * builds the shared consent storage, the AdConsent singleton and the Admob wrapper, registering
 * this object as Admob's event listener and as AdConsent's premium and pay-button listener. show()
 * gates each display on the loader screen, premium status, a 25-second gap after the last close
 * and a loaded ad. Whenever an ad is skipped for these reasons or closed, the pending close
 * callback fires once and is cleared. Closing an ad records its time and starts the next load, and
 * needShowConsent also uses that time.
 */
package com.soltavik.games.libraries.ads;

import android.content.Context;
import android.support.v4.app.FragmentActivity;

import com.crashlytics.android.Crashlytics;
import com.soltavik.games.YoobApplication;
import com.soltavik.games.libraries.ads.consent.AdConsent;
import com.soltavik.games.libraries.ads.consent.ConsentStorage;
import com.soltavik.games.libraries.ads.consent.listener.ConsentPayClickListener;
import com.soltavik.games.libraries.ads.consent.listener.ConsentPremiumListener;
import com.soltavik.games.libraries.analytics.Tracker;
import com.soltavik.games.offline.OfflineGamesHelper;

import timber.log.Timber;

public class AdsManagement implements LocalAdListener, ConsentPayClickListener, ConsentPremiumListener {

    private static final String TAG = "AdsManagement";
    /**
     * Milliseconds that must pass after an ad closes before another is shown.
     */
    private static final int MIN_TIME_BETWEEN_ADS = 25000;
    /**
     * Three days in milliseconds: 3 × 24 × 60 × 60 × 1000.
     */
    private static final long THREE_DAYS = 259200000L;

    /**
     * Set when an ad closes, not when it is shown. It stays zero until the first close, which
     * keeps needShowConsent false.
     */
    private long lastAdShow = 0;
    /**
     * Set just before an ad is shown and cleared only by resetAboutToShowAd.
     */
    private boolean aboutToShowAd = false;

    private final Admob admob;
    private final AdsStorage adsStorage;
    private final AdsUserListener user;
    private final AdConsent adConsent;

    private AdsFirstLoadCallback adsFirstLoadCallback;
    private AdsClosedCallbacks closeCallback;
    private boolean consentShown = false;

    /**
     * True from the SDK's open callback until its close callback.
     */
    public boolean adOpened = false;

    public AdsManagement(Context context, AdsUserListener user) {
        adsStorage = new AdsStorage(context);
        this.user = user;
        ConsentStorage consentStorage = new ConsentStorage(context);
        adConsent = AdConsent.initAndGet(context, consentStorage, this, this);
        admob = new Admob(context, this, consentStorage);
    }


    public void init(AdsFirstLoadCallback adsFirstLoadCallback) {
        this.adsFirstLoadCallback = adsFirstLoadCallback;
    }

    public synchronized void load() {
        if (user.isPremium()) return;

        admob.load();
    }


    public synchronized boolean show(AdsClosedCallbacks closeCallback, boolean ignoreLoader) {
        // With no offline game to play, this returns false before the callback is stored, so that
        // callback is not called.
        if (!OfflineGamesHelper.hasGamesToPlay(YoobApplication.gamesManager.getAllGamesList()))
            return false;

        this.closeCallback = closeCallback;
        Timber.tag(TAG).w("Show with callback");
        return show(ignoreLoader);
    }

    public synchronized boolean show(boolean ignoreLoader) {
        // Refusing because the loader screen is visible does not call the callback; it stays
        // stored and fires on the next skipped or closed ad.
        if (!ignoreLoader && YoobApplication.loaderActivityIsShown) {
            Timber.tag(TAG).v("Wanted to show ad - loader Activity Is Shown");
            return false;
        }

        // The premium, cooldown and not-loaded refusals call notifyCallback, so the caller goes on
        // as if an ad had closed.
        if (user.isPremium()) {
            notifyCallback();
            return false;
        }

        // Example: an ad closed at 100000 ms and show is called at 120000 ms, so 20000 ≤ 25000 and
        // the ad is skipped. Because lastAdShow starts at 0, the first call passes this check.
        if (System.currentTimeMillis() - lastAdShow <= MIN_TIME_BETWEEN_ADS) {
            Timber.tag(TAG).d("Ads timeout not reached -  last ad shown %sms ago", System.currentTimeMillis() - lastAdShow);
            notifyCallback();
            return false;
        }

        if (!admob.isLoaded()) {
            Timber.tag(TAG).d("Ads is not ready");
            notifyCallback();
            return false;
        }
        // Set before the ad is shown so callers can tell it is about to cover the screen; closing
        // the ad does not clear it.
        aboutToShowAd = true;
        Timber.tag(TAG).v("Showing ad");
        return admob.show();
    }

    public void resetAboutToShowAd() {
        aboutToShowAd = false;
    }

    public boolean isAboutToShowAd() {
        return aboutToShowAd;
    }

    @Override
    public void onAdLoaded() {
        Timber.tag(TAG).i("onAdLoaded");
        notifyFirstCallback();
    }

    @Override
    public void onAdFailed() {
        Timber.tag(TAG).i("onAdFailed");
        notifyFirstCallback();
        admob.load();
    }

    /**
     * Fires the first-load callback once after a load result, then drops it so later loads do not
     * call it again.
     */
    private void notifyFirstCallback() {
        if (adsFirstLoadCallback != null) {
            adsFirstLoadCallback.onAdLoaded();
            adsFirstLoadCallback = null;
        }
    }

    @Override
    public void onAdOpened(String name) {
        adOpened = true;
        Tracker.logAdImpression(name);
    }

    @Override
    public void onAdClicked(String name) {
        Timber.tag(TAG).i("onAdClicked");
        Tracker.logAdClicked(name);
    }

    @Override
    public void onAdClosed() {
        Timber.tag(TAG).i("onAdClosed");
        // The caller's callback runs first, then the next ad is requested. The close time then
        // starts the cooldown used by show and needShowConsent.
        adOpened = false;
        notifyCallback();
        admob.load();
        lastAdShow = System.currentTimeMillis();
    }

    private void notifyCallback() {
        Timber.tag(TAG).i("closeCallback %s", closeCallback);
        if (closeCallback != null) {
            closeCallback.onAdClosed();
            closeCallback = null;
        }
    }

    /**
     * Prompts only when every condition holds: the user is not premium and is in the EEA, consent
     * info has loaded and is not personalized, and at least one ad has closed. This instance must
     * not have shown the dialog yet, and more than three days must have passed since the stored
     * last prompt time.
     */
    public boolean needShowConsent() {
        return !user.isPremium() &&
                adConsent.isEeaUser() &&
                adConsent.needShowConsent() &&
                lastAdShow != 0 &&
                !consentShown &&
                System.currentTimeMillis() - adsStorage.getLastShown() > THREE_DAYS;
    }

    public void showConsentDialog(FragmentActivity activity, boolean updateSharedPreferences, boolean showLoadMessage) {
        // AdConsent also reports true for a non-EEA user without showing a dialog. The stored time
        // is updated only when requested and reported shown.
        consentShown = adConsent.showConsent(activity, showLoadMessage, null);
        if (updateSharedPreferences && consentShown) {
            adsStorage.setLastShown(System.currentTimeMillis());
        }
        if (!consentShown) {
            Timber.tag(TAG).e(new Throwable("Consent wasn't shown"));
            Crashlytics.logException(new Throwable("Consent wasn't shown"));
        }
    }

    public void setAdsFirstLoadCallback(AdsFirstLoadCallback adsFirstLoadCallback) {
        this.adsFirstLoadCallback = adsFirstLoadCallback;
    }

    @Override
    public void onConsentPayClick() {
        // Starts a premium purchase only when purchases are available and the user is not premium
        // yet.
        if (YoobApplication.inAppBillingHelper.areInAppPurchasesAvailable()
                && !YoobApplication.inAppBillingHelper.isPremium()) {
            YoobApplication.inAppBillingHelper.purchasePremium();
        }
    }

    @Override
    public boolean isConsentPremium() {
        return user.isPremium();
    }

    public interface AfterAdAction {
        void doIt();
    }

    public interface AdsFirstLoadCallback {
        void onAdLoaded();
    }

    public interface AdsClosedCallbacks {
        void onAdClosed();
    }
}
