package com.soltavik.games.libraries.ads;

/**
 * Supplies premium status; AdsManagement skips loading and showing ads for premium users.
 */
public interface AdsUserListener {
    boolean isPremium();
}
