package com.soltavik.games.libraries.job;

import com.soltavik.games.YoobApplication;
import com.soltavik.games.receiver.GamePromotionReceiver;

/**
 * Schedules the app's background jobs.
 */
public class JobCenter {

    /**
     * The game-promotion notification, every two days.
     */
    public static void scheduleNotification() {
        GamePromotionReceiver.setAlarm(YoobApplication.getContext());
    }
}
