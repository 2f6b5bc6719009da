package com.soltavik.games.libraries.os;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;

import java.util.Calendar;

public class Alarms {
    private AlarmManager alarmManager;

    public Alarms(Context context) {
        alarmManager  = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
    }

    /**
     * like UNIX cron job: does not wake the device.
     *
     * @param pIntent PendingIntent to be called
     * @param atTime  time to first call in Mills
     * @param forTime interval to other call in Mills
     */
    public void setRepeatAlarm(PendingIntent pIntent, long atTime, int forTime) {
        alarmManager.setRepeating(AlarmManager.RTC, atTime, forTime, pIntent);

    }

    /**
     * Set a repeating alarm that repeats every two days, waking the device.
     *
     * @param sender  pending intent to call
     * @param calTime time of the first call
     */
    public void setRepeatAlarm(PendingIntent sender, Calendar calTime) {

        alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, calTime.getTimeInMillis(), 172800000L
                , sender);
    }

    public void cancel(PendingIntent pIntent) {
        alarmManager.cancel(pIntent);
    }
}
