/*
 * Schedules a repeating alarm whose broadcast posts a notification promoting a randomly picked
 * game, and handles that notification's open and dismiss broadcasts. getPendingIntent builds the
 * PendingIntents that bring all three actions back to this receiver, and onReceive dispatches on
 * the action string. Opening logs a tracker event and starts the splash screen with the game's
 * slug as an extra. Dismissing only logs an event.
 */
package com.soltavik.games.receiver;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import com.soltavik.games.R;
import com.soltavik.games.YoobApplication;
import com.soltavik.games.activities.MainActivity;
import com.soltavik.games.activities.SplashScreen;
import com.soltavik.games.libraries.analytics.Tracker;
import com.soltavik.games.libraries.games.object.Game;
import com.soltavik.games.libraries.os.Alarms;
import com.soltavik.games.libraries.parse.ParseGamesList;

import java.util.Calendar;
import java.util.List;
import java.util.Random;

import timber.log.Timber;

/**
 * Every two days the alarm's broadcast posts a notification for one of the games. Its opening and
 * its dismissal come back here too, to be tracked; opening starts the app on that game.
 */
public class GamePromotionReceiver extends BroadcastReceiver {
	private static final String TAG = "GamePromotionReceiver";
	public static final String ACTION_SHOW = "com.soltavik.games.promotion.SHOW";
	public static final String ACTION_OPEN = "com.soltavik.games.promotion.OPEN";
	public static final String ACTION_DELETE = "com.soltavik.games.promotion.DELETE";
	public static final int NOTIFICATION_ID = 300;

	/**
	 * Sets (or replaces) the repeating alarm; the first call comes two days from now.
	 */
	public static void setAlarm(Context context) {
		Calendar firstTime = Calendar.getInstance();
		firstTime.add(Calendar.DAY_OF_YEAR, 2);
		new Alarms(context).setRepeatAlarm(getPendingIntent(context, ACTION_SHOW, null), firstTime);
	}

	private static PendingIntent getPendingIntent(Context context, String action, String slug) {
		Intent intent = new Intent(context, GamePromotionReceiver.class).setAction(action);
		if (slug != null) intent.putExtra(MainActivity.REQUESTED_GAME_EXTRA, slug);
		// Every action uses request code 0. PendingIntents that differ only in extras count as the
		// same one, so FLAG_UPDATE_CURRENT replaces the slug of an existing one with the same
		// action. OPEN and DELETE differ by action, so they stay separate.
		return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		// Only OPEN and DELETE carry a slug; for SHOW it is null and unused.
		String slug = intent.getStringExtra(MainActivity.REQUESTED_GAME_EXTRA);
		if (ACTION_SHOW.equals(action)) {
			showNotification(context);
		} else if (ACTION_OPEN.equals(action)) {
			Tracker.event(Tracker.INTERNAL_NOTIFICATIONS_CATEGORY, Tracker.INTERNAL_NOTIFICATION_OPEN, slug);
			// A receiver's context is not an activity, so FLAG_ACTIVITY_NEW_TASK is needed to
			// start one from here.
			context.startActivity(new Intent(context, SplashScreen.class)
					.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
					.putExtra(MainActivity.REQUESTED_GAME_EXTRA, slug));
		} else if (ACTION_DELETE.equals(action)) {
			Tracker.event(Tracker.INTERNAL_NOTIFICATIONS_CATEGORY, Tracker.INTERNAL_NOTIFICATION_DELETE, slug);
		}
	}

	private void showNotification(Context context) {
		Game game = pickGame();
		if (game == null) return;
		NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
				.setSmallIcon(R.drawable.y_icon)
				.setColor(context.getResources().getColor(R.color.colorPrimary))
				.setContentTitle(context.getString(R.string.app_name))
				.setContentText(context.getString(R.string.promotion_message, game.getTitle()))
				.setContentIntent(getPendingIntent(context, ACTION_OPEN, game.getSlug()))
				.setDeleteIntent(getPendingIntent(context, ACTION_DELETE, game.getSlug()))
				.setAutoCancel(true);
		NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// A fixed id makes each new promotion replace the previous one instead of stacking.
		manager.notify(NOTIFICATION_ID, builder.build());
	}

	/**
	 * A random game; when the app is not running, the games are parsed from the stored list first.
	 */
	private Game pickGame() {
		try {
			// An empty games list is first filled by parsing the stored games JSON, and the games
			// manager is read again below.
			if (YoobApplication.gamesManager.getAllGamesList().isEmpty()) {
				String json = YoobApplication.versionsManagement.getGamesList();
				if (json == null) return null;
				new ParseGamesList(json).parseGames();
			}
			List<Game> games = YoobApplication.gamesManager.getAllGamesList();
			return games.isEmpty() ? null : games.get(new Random().nextInt(games.size()));
		} catch (Exception e) {
			Timber.tag(TAG).e(e);
			return null;
		}
	}
}
