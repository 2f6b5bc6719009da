/*
 * Keeps game thumbnails in memory under the game slug plus a size key, and hands them to a
 * listener. getOrCreateGameThumb delivers a cached bitmap at once. On a miss it asks
 * Graphics.getThumb for one, and handleBitmapThumb rounds the corners of featured thumbnails,
 * stores the result and passes it on.
 */
package com.soltavik.games.libraries.cache;

import android.graphics.Bitmap;
import android.util.LruCache;

import com.soltavik.games.libraries.games.object.Game;
import com.soltavik.games.libraries.ui.Graphics;
import com.soltavik.games.libraries.ui.UIConfig;

import java.lang.ref.SoftReference;

public class BitmapsCache extends LruCache<String, Bitmap> {

    public BitmapsCache(int maxMemory) {
        super(maxMemory);
    }

    /**
     * A null or recycled bitmap is neither cached nor delivered, so the listener gets no
     * onBitmapReady for that request.
     */
    private void handleBitmapThumb(Bitmap bitmap, Game game, int key, BitmapCacheListener bitmapCacheListener) {
        if (bitmap == null || bitmap.isRecycled()) {
            return;
        }
        if (game.isFeatured()) {
            // The corner radius is an eighth of the regular image size, so 200 px gives 25 px. The
            // rounded copy is what gets cached, so later hits skip rounding.
            Bitmap img = Graphics.getRoundedCornerBitmap(bitmap, (int) (UIConfig.getInstance().getRegularImageSize() * 0.125));
            if (img != null) {
                bitmap = img;
            }
        }
        put(game.getSlug() + "_" + key, bitmap);
        bitmapCacheListener.onBitmapReady(bitmap);
    }

    @Override
    protected int sizeOf(String key, Bitmap value) {
        // Entries are counted in kilobytes, so the capacity given to the constructor must also be
        // in kilobytes.
        return value.getByteCount() / 1024;
    }

    public interface BitmapCacheListener {
        void onBitmapReady(Bitmap b);
        void onLoading();
    }

    public final void getOrCreateGameThumb(final SoftReference<Game> gameReference, final int key, final BitmapCacheListener bitmapCacheListener) {
        if (gameReference == null || gameReference.get() == null) {
            return;
        }
        Bitmap bitmap = get(gameReference.get().getSlug() + "_" + key);
        if (bitmap == null) {
            Graphics.getThumb(gameReference.get().getUrl(), key, gameReference.get().isFeatured(), new Graphics.BitmapListener() {
                @Override
                public void onBitmapReady(Bitmap b) {
                    handleBitmapThumb(b, gameReference.get(), key, bitmapCacheListener);
                }

                @Override
                public void onImageLoading() {
                    bitmapCacheListener.onLoading();
                }
            });
        } else {
            bitmapCacheListener.onBitmapReady(bitmap);
        }
    }
}
