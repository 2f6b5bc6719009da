/*
 * Builds and posts the notifications for the offline-games download: a first notification that the
 * service passes to startForeground, progress updates posted under that same id so each one
 * replaces the last, and a separate notice when the download finishes. The constructor looks up
 * the color and the stop label once and, on Android O and later, registers both channels, so an
 * instance must exist before any of these notifications is built. The stop action sends the
 * STOP_SERVICE action back to DownloadGamesService, which links the notification to the service.
 */
package com.soltavik.games.offline;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.annotation.RequiresApi;
import android.support.v4.app.NotificationCompat;

import com.soltavik.games.R;
import com.soltavik.games.activities.SplashScreen;

public class DownloadGameNotificator {

    /**
     * Request code for the PendingIntent that opens SplashScreen from the finished notification.
     */
    public static final int OPEN_APP_REQUEST = 199;
    /**
     * Request code for the PendingIntent behind the stop action built in getStopIntent.
     */
    public static final int STOP_DOWNLOAD_REQUEST = 198;
    /**
     * The finished id differs from the downloading id, so posting it never replaces the foreground
     * notification.
     */
    public static final int ID_NOTIFICATION_FINISHED = 14;
    /**
     * Also the id passed to startForeground, so updateDownloadNotification replaces the foreground
     * notification in place.
     */
    public static final int ID_NOTIFICATION_DOWNLOADING = 11;

    /**
     * Channel ids matter only on Android O and later, the only versions where the constructor
     * registers them.
     */
    public static final String CHANNEL_ID_DOWNLOAD = "com.soltavik.games.download";
    public static final String CHANNEL_ID_FINISHED = "com.soltavik.games.finished_def";
    /**
     * Channel names are the labels users see for these channels in the system notification
     * settings.
     */
    private static String CHANNEL_NAME_DOWNLOAD = "Download Offline Games";
    private static String CHANNEL_NAME_FINISHED = "Download Offline Games Finished";

    private final Context context;
    private final int notifColor;
    private final String stopDownload;
    private NotificationManager notificationManager;

    public DownloadGameNotificator(Context context) {
        this.context = context;
        notifColor = context.getResources().getColor(R.color.colorPrimary);
        stopDownload = context.getResources().getString(R.string.stop_download);
        notificationManager = (NotificationManager)
                context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Channel APIs exist only from O onward; creating a channel whose id already exists does
        // not reset its importance or sound, so each new instance can run this again.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            createDownloadChannel();
            createDownloadFinishedChannel();
        }
    }

    /**
     * Reads its strings from the Context argument, not the stored one; it has no stop action, and
     * setOngoing keeps the user from swiping it away while the service is in the foreground.
     */
    public Notification getFirstDownloadNotification(Context context) {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID_DOWNLOAD)
                .setContentTitle(context.getString(R.string.downloading_games))
                .setContentText(context.getString(R.string.downloading_games_init))
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .setSound(null)
                .setColor(notifColor)
                .setSmallIcon(R.drawable.y_icon)
                .setVibrate(null);
        return builder.build();
    }

    public void updateDownloadNotification(String title, String text) {
        // Builds the notification from scratch on every call, so every field is set again;
        // setOnlyAlertOnce keeps repeated progress posts from alerting again.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID_DOWNLOAD)
                .setContentTitle(title)
                .setContentText(text)
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .setSound(null)
                .setColor(notifColor)
                .addAction(R.drawable.ic_stop_download, stopDownload, getStopIntent())
                .setSmallIcon(R.drawable.y_icon)
                .setVibrate(null);

        // Posting under the foreground id updates the notification startForeground shows instead
        // of adding a second one.
        notificationManager.notify(ID_NOTIFICATION_DOWNLOADING, builder.build());
    }

    /**
     * Uses its own id and channel, so it stays visible after stopForeground removes the
     * downloading notification. A tap opens the app and dismisses it.
     */
    public void publishOfflineGamesDownloaded() {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID_FINISHED)
                .setContentTitle(context.getString(R.string.download_finished_title))
                .setContentText(context.getString(R.string.download_finished_message))
                .setAutoCancel(true)
                .setContentIntent(PendingIntent.getActivity(context, OPEN_APP_REQUEST,
                        new Intent(context, SplashScreen.class), 0))
                .setOnlyAlertOnce(true)
                .setSound(null)
                .setColor(notifColor)
                .setSmallIcon(R.drawable.y_icon)
                .setVibrate(null);
        notificationManager.notify(ID_NOTIFICATION_FINISHED, builder.build());
    }

    private PendingIntent getStopIntent() {
        // onStartCommand matches this action, cancels the download, leaves the foreground and
        // stops the service.
        Intent mServiceIntent = new Intent(context, DownloadGamesService.class);
        mServiceIntent.setAction(DownloadGamesService.STOP_SERVICE);
        return PendingIntent.getService(context, STOP_DOWNLOAD_REQUEST, mServiceIntent, 0);
    }

    @RequiresApi(api = Build.VERSION_CODES.O)
    private void createDownloadChannel() {
        // Low importance lets progress updates appear without sound or a heads-up popup.
        NotificationChannel notificationChannel = new NotificationChannel(CHANNEL_ID_DOWNLOAD, CHANNEL_NAME_DOWNLOAD, NotificationManager.IMPORTANCE_LOW);
        notificationChannel.enableLights(true);
        // Sound and vibration are also turned off on the channel, because from O onward the
        // channel settings override the builder's setSound and setVibrate.
        notificationChannel.setSound(null, null);
        notificationChannel.enableVibration(false);
        notificationManager.createNotificationChannel(notificationChannel);
    }

    @RequiresApi(api = Build.VERSION_CODES.O)
    private void createDownloadFinishedChannel() {
        // Default importance makes the finished notice more visible than the progress channel,
        // while sound and vibration stay off.
        NotificationChannel notificationChannel = new NotificationChannel(CHANNEL_ID_FINISHED, CHANNEL_NAME_FINISHED, NotificationManager.IMPORTANCE_DEFAULT);
        notificationChannel.enableLights(true);
        notificationChannel.setSound(null, null);
        notificationChannel.enableVibration(false);
        notificationManager.createNotificationChannel(notificationChannel);
    }
}
