/*
 * Handles each broadcast it receives by reading the current online state through
 * YoobApplication.isOnline(), logging it, and passing it to the static
 * YoobApplication.networkStateListener; with no listener set, the broadcast is only logged.
 */
package com.soltavik.games.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.soltavik.games.YoobApplication;

import timber.log.Timber;

/**
 * Connectivity broadcasts: updates YoobApplication.isOnline and tells the network listener.
 */
public class NetworkStateReceiver extends BroadcastReceiver {

	private static final String TAG = "NetworkStateReceiver";

	@Override
	public void onReceive(Context context, Intent intent) {
		boolean online = YoobApplication.isOnline();
		Timber.tag(TAG).i("Network state changed, online: %s", online);
		if (YoobApplication.networkStateListener != null) {
			YoobApplication.networkStateListener.onNetworkStateChanged(online);
		}
	}
}
