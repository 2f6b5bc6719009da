/*
 * Turns incoming push broadcasts into local notifications. onPushReceive reads the payload's
 * "alert" text. If that text parses as JSON, parsePushContent picks a promotion, big-image or
 * plain notification by its "type". If it does not, the raw text becomes a plain notification
 * under the app name. Each path ends in buildNotification. Its tap and dismiss intents are
 * broadcast back to this package, and onReceive hands them to the parent class's open and dismiss
 * handlers.
 */
package com.soltavik.games.receiver;

import android.annotation.TargetApi;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import com.parse.ParsePushBroadcastReceiver;
import com.soltavik.games.R;
import com.soltavik.games.libraries.ui.Graphics;

import java.io.InputStream;
import java.net.URL;
import java.util.Random;

import org.json.JSONObject;

public class ParsePushReceiver extends ParsePushBroadcastReceiver {
	public static final String PUSH_TYPE = "type";
	public static final String PROMOTION_TYPE = "promotion";
	public static final String GAME_SLUG = "game_slug";
	public static final String PUSH_CONTENT = "content";
	public static final String PUSH_TITLE = "title";
	public static final String BIG_IMAGE_TYPE = "big_image";
	public static final String BIG_IMAGE_URL = "big_img_url";
	public static final String MESSAGE_ID = "mId";
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		// Actions other than these three are ignored.
		switch (action) {
			case ACTION_PUSH_RECEIVE:
				onPushReceive(context, intent);
				break;
			case ACTION_PUSH_OPEN:
				super.onPushOpen(context, intent);
				break;
			case ACTION_PUSH_DELETE:
				super.onPushDismiss(context, intent);
				break;
		}
	}

	@Override
	protected void onPushReceive(Context context, Intent intent) {
		
		String data = null;
		try {
			// Any failure here, such as missing or non-JSON push data, leaves data null, and no
			// notification is shown.
			data = new JSONObject(intent.getStringExtra(KEY_PUSH_DATA)).optString("alert");
		} catch (Exception e) {}
		
		if (!TextUtils.isEmpty(data)) {
			try {
				parsePushContent(context, intent, new JSONObject(data));
			} catch (Exception e) {
				// Reached when the alert is plain text or content parsing throws.
				// nextInt(10000000) gives 0 to 9999999, so ids fall from 9999999 to 19999998.
				int mId = new Random().nextInt(10000000) + 9999999;
				regularPush(context, intent, mId, context.getString(R.string.app_name), data);
			}
		}
	}
	
	private void parsePushContent(Context context, Intent intent, final JSONObject content) throws Exception {
		int mId = -1;
		// A present "mId" that is not numeric makes optInt return the default -1, which then gets
		// a random id below.
		if (!content.isNull(MESSAGE_ID)) {
			mId = content.optInt(MESSAGE_ID, mId);
		}
		
		// With a non-negative id, a new push replaces the one already shown under that id, since
		// NotificationManager.notify updates by id.
		if (mId < 0) {
			mId = new Random().nextInt(10000000) + 9999999;
		}
		
		if (content.isNull(PUSH_TYPE)) {
			regularPush(context, intent, mId, content.optString(PUSH_TITLE, null),
				content.optString(PUSH_CONTENT, null));
		} else {
			final String type = content.optString(PUSH_TYPE, null);
			switch (type) {
				case PROMOTION_TYPE:
					// A promotion without game_slug produces no notification at all; unlike
					// big_image, it has no fallback.
					if (!content.isNull(GAME_SLUG)) {
						gamePromotion(context, intent, mId, content.getString(GAME_SLUG), content.optString(PUSH_TITLE, null),
								content.optString(PUSH_CONTENT, null));
					}
					break;
				case BIG_IMAGE_TYPE:
					// Below API 16, or with no image URL, a big_image push falls back to a plain
					// title and content notification.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && !content.isNull(BIG_IMAGE_URL)) {
						bigImagePush(context, intent, mId, content.getString(BIG_IMAGE_URL), content.optString(PUSH_TITLE, null),
								content.optString(PUSH_CONTENT, null));
					} else {
						regularPush(context, intent, mId, content.optString(PUSH_TITLE, null),
								content.optString(PUSH_CONTENT, null));
					}
					break;
				default:
					regularPush(context, intent, mId, content.optString(PUSH_TITLE, null),
							content.optString(PUSH_CONTENT, null));
					break;
			}
		}
	}
	
	private void gamePromotion(final Context context, final Intent intent, final int mId, final String gameSlug, String title, String content) {
		final NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context)
				.setContentTitle(TextUtils.isEmpty(title) ? context.getString(R.string.app_name) : title)
				.setContentText(TextUtils.isEmpty(content) ? context.getString(R.string.new_games_for_you) : content);
		// This extra is added before buildNotification copies the intent's extras, so the open and
		// dismiss broadcasts carry the game slug.
		intent.putExtra("requested_game", gameSlug);
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				// Runs off the main thread because the thumbnail fetch may block. The notification
				// is then posted from this background thread.
				Bitmap[] gameThumb = Graphics.getThumb(gameSlug, 100, false);
				mBuilder.setSmallIcon(R.drawable.y_icon);
				if (gameThumb != null) {
                    try {
                        // Only the first thumbnail is used, and a failure there still posts the
                        // notification, just without a large icon.
                        if (gameThumb[0] != null) mBuilder.setLargeIcon(gameThumb[0]);
                    } catch( Exception e ) {
                        e.printStackTrace();
                    }
				}
				buildNotification(context, intent, mId, mBuilder);
				return null;
			}
		}.execute();
	}
	
	@TargetApi(16)
	private void bigImagePush(final Context context, final Intent intent, final int mId, final String imageUrl, final String title,
			final String content) {
		// A missing summary text drops the push entirely, so the content fallback in the builder
		// below never applies on this path.
		if (TextUtils.isEmpty(imageUrl) || TextUtils.isEmpty(content)) {
			return;
		}
		
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				try {
					URL url = new URL(imageUrl);
					InputStream in = url.openStream();
					// The downloaded picture is used both as the expanded image and as the large
					// icon.
					Bitmap remotePicture = BitmapFactory.decodeStream(in);
					in.close();
					NotificationCompat.BigPictureStyle notiStyle = new NotificationCompat.BigPictureStyle();
					notiStyle.setBigContentTitle(TextUtils.isEmpty(title) ? context.getString(R.string.app_name) : title);
					notiStyle.setSummaryText(content);
					notiStyle.bigPicture(remotePicture);
					NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context)
							.setContentTitle(TextUtils.isEmpty(title) ? context.getString(R.string.app_name) : title)
							.setContentText(TextUtils.isEmpty(content) ? context.getString(R.string.new_games_for_you) : content)
							.setSmallIcon(R.drawable.y_icon)
							.setLargeIcon(remotePicture)
							.setStyle(notiStyle);
					buildNotification(context, intent, mId, mBuilder);
				} catch (Exception e) {
					// Any download or decode error means no notification is posted for this push.
					e.printStackTrace();
				}
				return null;
			}
		}.execute();
	}
	
	private void regularPush(Context context, Intent intent, int mId, String title, String content) {
		// Both title and content must be non-empty. A JSON push missing either one is silently
		// dropped.
		if (TextUtils.isEmpty(title) || TextUtils.isEmpty(content)) {
			return;
		}
		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context)
				.setSmallIcon(R.drawable.y_icon)
				.setContentTitle(title).setContentText(content);
		buildNotification(context, intent, mId, mBuilder);
	}
	
	private void buildNotification(Context context, Intent intent, int mId, NotificationCompat.Builder mBuilder) {
		// Generate different request code
		Random random = new Random();
		// PendingIntents with the same action, package and request code would match, and
		// FLAG_UPDATE_CURRENT would overwrite an earlier notification's extras. Random codes keep
		// each notification's extras separate.
		int contentIntentRequestCode = random.nextInt();
		int deleteIntentRequestCode = random.nextInt();
		
		// Build intents
		Bundle extras = intent.getExtras();
		String packageName = context.getPackageName();
		
		Intent contentIntent = new Intent(ACTION_PUSH_OPEN);
		contentIntent.putExtras(extras);
		contentIntent.setPackage(packageName);
		Intent deleteIntent = new Intent(ACTION_PUSH_DELETE);
		deleteIntent.putExtras(extras);
		deleteIntent.setPackage(packageName);
		
		PendingIntent pContentIntent = PendingIntent.getBroadcast(context, contentIntentRequestCode, contentIntent,
				PendingIntent.FLAG_UPDATE_CURRENT);
		PendingIntent pDeleteIntent = PendingIntent.getBroadcast(context, deleteIntentRequestCode, deleteIntent,
				PendingIntent.FLAG_UPDATE_CURRENT);
		
		// Auto-cancel removes the notification once tapped. DEFAULT_ALL turns on the default
		// sound, vibration and lights.
		mBuilder.setContentIntent(pContentIntent).setDeleteIntent(pDeleteIntent).setAutoCancel(true)
			.setDefaults(NotificationCompat.DEFAULT_ALL);
		
		NotificationManager mNotifyMgr = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
		mNotifyMgr.notify(mId, mBuilder.build());
	}
}
