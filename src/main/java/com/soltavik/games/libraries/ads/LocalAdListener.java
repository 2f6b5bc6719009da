package com.soltavik.games.libraries.ads;

/**
 * Receives ad lifecycle events; Admob reports opens and clicks with its network name.
 */
public interface LocalAdListener {
    void onAdLoaded();

    void onAdFailed();

    void onAdOpened(String name);

    void onAdClicked(String name);

    void onAdClosed();
}
