/*
 * Callback told of a change in network state, as a boolean.
 */
package com.soltavik.games.listener;

public interface NetworkStateListener {
    void onNetworkStateChanged(boolean value);
}
