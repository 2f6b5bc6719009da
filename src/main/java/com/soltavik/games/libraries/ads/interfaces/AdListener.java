package com.soltavik.games.libraries.ads.interfaces;

import com.soltavik.games.libraries.ads.abstracts.Ad;

public interface AdListener {

    /**
     * Called when a new ad is going to be shown to the user.
     */
    void onAdLoaded(Ad ad);

    /**
     * Called when there is a problem to show an ad to the user.
     */
    void onAdFailed(Ad ad);

    /**
     * Called when there is a click in the ad (possibly ejecting the user from the app).
     */
    void onAdClicked(Ad ad);

    /**
     * Called when an ad is being shown to the user.
     */
    void onAdShown(Ad ad);

    /**
     * Called when an ad stops being shown to the user.
     */
    void onAdDismissed(Ad ad);
}
