/*
 * Robolectric tests for the offline-download service, for push notifications and for the recurring
 * game-promotion alarm. Receivers are not registered from the package, so deliver looks up the
 * manifest's receivers for an intent, creates each one by reflection, calls onReceive and then
 * idles the main looper. Posted notifications are read through ShadowNotificationManager, and
 * waitFor polls for ones that are posted later. One test swaps RxJava's io scheduler for a
 * TestScheduler, and tearDown resets the plugins after every test. bigImagePush serves a PNG from
 * a local HttpServer.
 */
package com.soltavik.games;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Looper;
import android.os.UserHandle;

import com.soltavik.games.activities.MainActivity;
import com.soltavik.games.activities.SplashScreen;
import com.soltavik.games.libraries.games.object.Game;
import com.soltavik.games.libraries.parse.ParseGamesList;
import com.soltavik.games.offline.DownloadGamesService;
import com.soltavik.games.offline.OfflineGamesHelper;
import com.soltavik.games.receiver.GamePromotionReceiver;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowNotificationManager;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Scanner;

import javax.imageio.ImageIO;

import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.TestScheduler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class NotificationsTest {

    private Application app;
    private ShadowNotificationManager notifications;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        notifications = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    @After
    public void tearDown() {
        // This resets RxJava's scheduler hooks so the TestScheduler installed in
        // stopButtonStopsDownload does not affect later tests.
        RxJavaPlugins.reset();
    }

    // Offline downloads: on Wi-Fi the launch starts the service; with no server the downloads fail, the games stay
    // online-only and the service stops, taking its notification with it.
    @Test
    public void failedDownloadStopsService() throws Exception {
        // Wi-Fi is needed for the launch to start the service; see downloadStartsOnlyWhenDue.
        setWifi();
        AppRun.launchSplash(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        // startedService takes intents off the shadow queue until it finds DownloadGamesService's
        // start intent.
        Intent start = startedService(DownloadGamesService.class);

        // The service is started with flags 0 and startId 1.
        ServiceController<DownloadGamesService> service =
                Robolectric.buildService(DownloadGamesService.class, start).create().startCommand(0, 1);
        // Notification id 11 carries the download progress.
        assertTrue(title(notifications.getNotification(11)).startsWith("Downloading games"));
        // This polls up to 100 times 100 ms, about 10 s, until the service calls stopSelf.
        for (int i = 0; i < 100 && !shadowOf(service.get()).isStoppedBySelf(); i++) {
            AppRun.runFor(100);
        }
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        assertNull(notifications.getNotification(11));
        assertNull(notifications.getNotification(14));
        for (Game game : YoobApplication.gamesManager.getAllGamesList()) {
            // The slug is the assertion message, so a failure names the game. A game passes only
            // if it is neither flagged as stored nor found by checkOfflineGame.
            assertFalse(game.getSlug(), game.isExistOffline() || OfflineGamesHelper.checkOfflineGame(game.getSlug()));
        }
    }

    // Downloads start only on a fast network (not on Robolectric's default EDGE) and while a downloadable game is
    // not stored.
    @Test
    public void downloadStartsOnlyWhenDue() throws Exception {
        new ParseGamesList(raw(R.raw.default_json)).parseGames();
        List<Game> games = YoobApplication.gamesManager.getAllGamesList();
        // Under Robolectric's default EDGE network the service is not needed even though games are
        // missing.
        assertFalse(OfflineGamesHelper.isNeedToStartService(app, games));
        setWifi();
        assertTrue(OfflineGamesHelper.isNeedToStartService(app, games));
        for (Game game : games) {
            game.setExistOffline(true);
        }
        // Once every game is marked stored, Wi-Fi alone no longer starts the service.
        assertFalse(OfflineGamesHelper.isNeedToStartService(app, games));
    }

    // The notification counts the games to download, and its stop button ends the chain: nothing is posted again.
    @Test
    public void stopButtonStopsDownload() throws Exception {
        TestScheduler io = new TestScheduler();
        // Every request for the io scheduler returns the TestScheduler, so io work runs only on
        // triggerActions.
        RxJavaPlugins.setIoSchedulerHandler(s -> io);
        new ParseGamesList(raw(R.raw.default_json)).parseGames();
        OfflineGamesHelper.startService(app);
        ServiceController<DownloadGamesService> service = Robolectric.buildService(DownloadGamesService.class,
                startedService(DownloadGamesService.class)).create().startCommand(0, 1);
        // The io work runs first, then the main looper, so the progress notification gets posted.
        io.triggerActions();
        shadowOf(Looper.getMainLooper()).idle();

        Notification progress = notifications.getNotification(11);
        assertEquals("Downloading games 0/3", title(progress)); // default_json has three downloadable games
        // The stop button is the first action; its saved intent is sent back to the service as
        // start command 2.
        Intent stop = shadowOf(progress.actions[0].actionIntent).getSavedIntent();
        service.withIntent(stop).startCommand(0, 2);
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        assertNull(notifications.getNotification(11));
        // Io work still pending after the stop runs now, and it must post nothing.
        io.triggerActions();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, notifications.size());
        assertEquals(0, new File(OfflineGamesHelper.getGamesOfflineStorage()).list().length);
    }

    // Push: a plain-text alert and a JSON alert post notifications; a promotion without a slug posts nothing.
    @Test
    public void pushAlertsPostNotifications() throws Exception {
        // A plain-string alert is shown as the text, under the title "Games".
        push("Hello players");
        assertEquals("Hello players", text(notifications.getAllNotifications().get(0)));
        assertEquals("Games", title(notifications.getAllNotifications().get(0)));

        // The alert's mId becomes the notification id, here 7.
        push(new JSONObject().put("title", "News").put("content", "Ten new games").put("mId", 7));
        assertEquals("Ten new games", text(notifications.getNotification(7)));
        push(new JSONObject().put("type", "promotion").put("title", "Play").put("content", "Now").put("mId", 8));
        // A promotion alert with no game_slug posts nothing, so only the two earlier notifications
        // exist.
        assertNull(notifications.getNotification(8));
        assertEquals(2, notifications.size());
    }

    // Push: a promotion of a game posts a notification whose opening starts the app with that game.
    @Test
    public void promotionPushOpensGame() throws Exception {
        push(new JSONObject().put("type", "promotion").put("game_slug", "cut-the-rope").put("mId", 9));
        // The promotion may be posted later, so waitFor polls for id 9.
        Notification n = waitFor(9);
        assertEquals("New games for you!", text(n));
        List<Intent> opened = new ArrayList<>();
        // This wrapper captures the intents started through startActivitiesAsUser instead of
        // launching them. The content intent is delivered as a broadcast through it.
        deliver(new ContextWrapper(app) {
            @Override
            public int startActivitiesAsUser(Intent[] intents, Bundle options, UserHandle user) {
                opened.addAll(Arrays.asList(intents));
                return 0;
            }
        }, shadowOf(n.contentIntent).getSavedIntent());
        // The last captured intent is the one on top, which opens SplashScreen with the game's
        // slug.
        Intent open = opened.get(opened.size() - 1);
        assertEquals(SplashScreen.class.getName(), open.getComponent().getClassName());
        assertEquals("cut-the-rope", open.getStringExtra(MainActivity.REQUESTED_GAME_EXTRA));
    }

    // Push: a big image is fetched and shown in the notification; an image that can't be had posts nothing.
    @Test
    public void bigImagePush() throws Exception {
        // An 8 by 8 PNG is encoded in memory. The server binds port 0, so the system picks a free
        // port, and every path returns the PNG.
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", png);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", x -> {
            x.getResponseHeaders().add("Content-Type", "image/png");
            x.sendResponseHeaders(200, png.size());
            try (OutputStream out = x.getResponseBody()) {
                out.write(png.toByteArray());
            }
        });
        server.start();
        try {
            // This first alert's image URL yields no image, so id 11 is never posted.
            push(new JSONObject().put("type", "big_image").put("content", "Look").put("mId", 11)
                    .put("big_img_url", "https://m.games-portal.example/none.png"));
            push(new JSONObject().put("type", "big_image").put("content", "Look").put("mId", 10)
                    .put("big_img_url", "http://127.0.0.1:" + server.getAddress().getPort() + "/a.png"));
            // The fetched image is attached as the notification's big picture.
            assertNotNull(waitFor(10).extras.get(Notification.EXTRA_PICTURE));
            assertNull(notifications.getNotification(11)); // its task ran before on the serial executor
        } finally {
            // Stopping in finally frees the port even when an assertion fails.
            server.stop(0);
        }
    }

    // Promotion: the first launch sets the two-day alarm; its broadcast posts a game's notification, which opens
    // the app on that game.
    @Test
    public void firstLaunchSchedulesPromotion() throws Exception {
        // The first launch clears first_time_scheduler once it has set the promotion alarm.
        assertNotNull(AppRun.launchToMain());
        assertFalse(YoobApplication.preference.getBoolean("first_time_scheduler", true));
        PendingIntent alarm = promotionAlarm();
        // The alarm's intent goes to GamePromotionReceiver, which posts the notification under
        // NOTIFICATION_ID.
        deliver(alarm);
        Notification n = notifications.getNotification(GamePromotionReceiver.NOTIFICATION_ID);
        deliver(n.contentIntent);
        Intent open = shadowOf(app).getNextStartedActivity();
        assertEquals(SplashScreen.class.getName(), open.getComponent().getClassName());
        String slug = open.getStringExtra(MainActivity.REQUESTED_GAME_EXTRA);
        Game game = YoobApplication.gamesManager.getBySlug(slug).get();
        // The notification text names the game that the opening intent asks for.
        assertTrue(text(n).contains(game.getTitle()));
    }

    // Promotion after a boot: the alarm is set again, and with the app not running the game comes from the stored
    // list; with no stored list nothing is posted; dismissing is handled.
    @Test
    public void bootSetsPromotionAlarm() throws Exception {
        // The boot broadcast sets the alarm again. The app was not launched, so with no stored
        // "games_list" the alarm posts nothing.
        deliver(new Intent(Intent.ACTION_BOOT_COMPLETED));
        PendingIntent alarm = promotionAlarm();
        deliver(alarm);
        assertEquals(0, notifications.size());

        // Storing the raw default list under "games_list" gives the receiver a game to promote.
        YoobApplication.preference.putString("games_list", raw(R.raw.default_json));
        YoobApplication.preference.commit();
        deliver(alarm);
        Notification n = notifications.getNotification(GamePromotionReceiver.NOTIFICATION_ID);
        assertTrue(text(n).startsWith("Have you tried"));
        // Delivering the dismissal intent must start no activity.
        deliver(n.deleteIntent);
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    /**
     * This requires exactly one alarm: RTC_WAKEUP, repeating every 2 * 24 * 3600 * 1000 =
     * 172,800,000 ms (two days), aimed at GamePromotionReceiver.
     */
    private PendingIntent promotionAlarm() {
        List<ShadowAlarmManager.ScheduledAlarm> alarms =
                shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms();
        assertEquals(1, alarms.size());
        assertEquals(AlarmManager.RTC_WAKEUP, alarms.get(0).getType());
        assertEquals(2 * 24 * 3600 * 1000L, alarms.get(0).getIntervalMs());
        Intent show = shadowOf(alarms.get(0).operation).getSavedIntent();
        assertEquals(GamePromotionReceiver.class.getName(), show.getComponent().getClassName());
        return alarms.get(0).operation;
    }

    /**
     * The alert's toString is quoted as a JSON string inside com.parse.Data, so a JSONObject alert
     * arrives as text, e.g. {"alert": "{\"mId\":7,...}"}.
     */
    private void push(Object alert) throws Exception {
        Intent intent = new Intent("com.parse.push.intent.RECEIVE").setPackage(app.getPackageName())
                .putExtra("com.parse.Data", "{\"alert\": " + JSONObject.quote(alert.toString()) + "}");
        deliver(intent);
    }

    /** Delivers a broadcast to the receivers the manifest declares for it (Robolectric registers none from an .ap_). */
    private void deliver(Intent intent) throws Exception {
        deliver(app, intent);
    }

    /**
     * At least one receiver must match, or the test fails with the intent as the message. Each
     * receiver is a new instance made through its no-argument constructor.
     */
    private void deliver(Context context, Intent intent) throws Exception {
        List<ResolveInfo> found = app.getPackageManager().queryBroadcastReceivers(intent, 0);
        assertFalse(intent.toString(), found.isEmpty());
        for (ResolveInfo info : found) {
            ((BroadcastReceiver) Class.forName(info.activityInfo.name).newInstance()).onReceive(context, intent);
        }
        // Idling the main looper runs work the receivers posted there.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void deliver(PendingIntent pending) throws Exception {
        deliver(shadowOf(pending).getSavedIntent());
    }

    /**
     * This polls up to 50 times 100 ms, about 5 s, and returns null if the id is never posted.
     */
    private Notification waitFor(int id) throws InterruptedException {
        for (int i = 0; i < 50 && notifications.getNotification(id) == null; i++) {
            AppRun.runFor(100);
        }
        return notifications.getNotification(id);
    }

    /**
     * Each call takes an intent off the started-service queue, so intents for other services are
     * dropped. If none matches, the test fails.
     */
    private Intent startedService(Class<?> type) {
        for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) {
            if (started.getComponent() != null && type.getName().equals(started.getComponent().getClassName())) {
                return started;
            }
        }
        fail(type.getName() + " not started");
        return null;
    }

    /**
     * The active network becomes a connected Wi-Fi network.
     */
    private void setWifi() {
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI,
                        0, true, NetworkInfo.State.CONNECTED));
    }

    private String raw(int id) {
        // With the \A delimiter, Scanner reads the whole stream as one token.
        return new Scanner(app.getResources().openRawResource(id)).useDelimiter("\\A").next();
    }

    /**
     * String.valueOf turns a missing title into the string "null" rather than null.
     */
    private static String title(Notification n) {
        return String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE));
    }

    private static String text(Notification n) {
        return String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT));
    }
}
