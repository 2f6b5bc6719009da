package com.soltavik.games.libraries.ui;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

import com.soltavik.games.YoobApplication;
import com.soltavik.games.libraries.games.object.Game;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import timber.log.Timber;

/**
 * Fetches game thumbnails and shapes bitmaps.
 */
public class Graphics {

    private static final String TAG = "Graphics";
    private static final int TIMEOUT = 10000;

    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    public interface BitmapListener {
        void onBitmapReady(Bitmap bitmap);
        void onImageLoading();
    }

    /**
     * Fetches the thumbnail off the main thread and hands it, scaled to size, or null when it
     * can't be had, to the main thread. onImageLoading comes first, on the main thread: at once
     * when called from there, otherwise posted ahead of the result.
     */
    public static void getThumb(final String url, final int size, final boolean featured, final BitmapListener listener) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            listener.onImageLoading();
        } else {
            mainHandler.post(listener::onImageLoading);
        }

        AsyncTask.THREAD_POOL_EXECUTOR.execute(() -> {
            Bitmap bitmap = download(url, size);
            mainHandler.post(() -> listener.onBitmapReady(bitmap));
        });
    }

    /**
     * Blocks while fetching, so call it off the main thread. Null when the game is unknown or its
     * thumbnail can't be had.
     */
    public static Bitmap[] getThumb(String slug, int size, boolean featured) {
        Game game = YoobApplication.gamesManager == null ? null : YoobApplication.gamesManager.getBySlug(slug).get();
        if (game == null) return null;
        Bitmap bitmap = download(game.getUrl(), size);
        return bitmap == null ? null : new Bitmap[]{bitmap};
    }

    public static Bitmap getRoundedCornerBitmap(Bitmap bitmap, int radius) {
        try {
            Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(output);
            Paint paint = new Paint();
            paint.setAntiAlias(true);
            Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());

            // The rounded rectangle is the mask; SRC_IN keeps the bitmap only inside it.
            canvas.drawRoundRect(new RectF(rect), radius, radius, paint);
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
            canvas.drawBitmap(bitmap, rect, rect, paint);
            return output;
        } catch (Throwable e) {
            Timber.tag(TAG).e(e);
            return null;
        }
    }

    private static Bitmap download(String url, int size) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(TIMEOUT);
            connection.setReadTimeout(TIMEOUT);
            try (InputStream in = connection.getInputStream()) {
                Bitmap bitmap = BitmapFactory.decodeStream(in);
                return bitmap == null ? null : Bitmap.createScaledBitmap(bitmap, size, size, true);
            }
        } catch (Throwable e) {
            Timber.tag(TAG).w("Thumbnail not loaded: %s (%s)", url, e.toString());
            return null;
        } finally {
            if (connection != null) connection.disconnect();
        }
    }
}
