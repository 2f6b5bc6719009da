/*
 * On any broadcast it receives, schedules the game promotion alarm again by building a
 * GamePromotionReceiver and calling its setAlarm.
 */
package com.soltavik.games.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class BootReceiver extends BroadcastReceiver {

	@Override
	public void onReceive( Context context, Intent intent ) {
		Log.i("bootReceiver", "Boot receiver");
		// A fresh instance exists only to reach setAlarm and is not kept.
		GamePromotionReceiver gamePromotionReceiver = new GamePromotionReceiver();
		gamePromotionReceiver.setAlarm(context);
	}
}
