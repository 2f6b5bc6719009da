/*
 * Shows a list of games as square thumbnails in a RecyclerView. onBindViewHolder asks the shared
 * bitmap cache for each game's thumbnail at imageSize. When the thumbnail arrives, it sizes the
 * item view, shows the bitmap and attaches a click that passes the game to the listener. Each item
 * view must be an ImageView, since binding casts it to one. setList swaps the backing list and
 * redraws every item.
 */
package com.soltavik.games.libraries.ui.gamesHistory;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.soltavik.games.R;
import com.soltavik.games.YoobApplication;
import com.soltavik.games.libraries.cache.BitmapsCache;
import com.soltavik.games.libraries.games.object.Game;
import com.soltavik.games.libraries.ui.grid.listener.OnGameClickListener;

import java.lang.ref.SoftReference;
import java.util.List;

public class GamesHistoryAdapter extends RecyclerView.Adapter<GamesHistoryAdapter.GamesHistoryViewHolder> {

    // Adapter vars
    private Context context;
    /**
     * May be null, and getItemCount then reports zero items.
     */
    private List<Game> gamesHistoryList;

    /**
     * Width and height applied to each item view and requested from the cache for each thumbnail.
     */
    int imageSize;

    /**
     * May be null, and clicks then do nothing.
     */
    OnGameClickListener onGameClickListener;

    /**
     * Constructor
     * @param context
     * @param onGameClickListener
     * @param gamesHistoryList
     * @param imageSize
     */
    public GamesHistoryAdapter(Context context,
                               OnGameClickListener onGameClickListener,
                               List<Game> gamesHistoryList,
                               int imageSize) {
        this.onGameClickListener = onGameClickListener;
        this.context = context;
        this.gamesHistoryList = gamesHistoryList;
        this.imageSize = imageSize;
    }

    @Override
    public GamesHistoryViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View historyView =
                LayoutInflater.from(context).inflate(R.layout.games_history_item, parent, false);

        return new GamesHistoryViewHolder(historyView);
    }

    @Override
    public void onBindViewHolder(GamesHistoryViewHolder holder, int position) {

        Game game = gamesHistoryList.get(position);

        // Size, image and click listener are set only inside this callback. A recycled view drops
        // its earlier game's image and listener first, and remembers which game it now shows.
        ((ImageView) holder.itemView).setImageDrawable(null);
        holder.itemView.setOnClickListener(null);
        holder.itemView.setTag(game);
        // Until onBitmapReady accepts a bitmap, the item stays empty and unclickable.
        YoobApplication.cacheManagement.bitmapsCache.getOrCreateGameThumb(new SoftReference<>(game),
                imageSize, new BitmapsCache.BitmapCacheListener() {
            @Override
            public void onLoading() {

            }

            @Override
            public void onBitmapReady(Bitmap bitmap) {

                // A thumbnail that arrives after the view was bound to another game is dropped.
                if(bitmap == null ||
                        bitmap.isRecycled() ||
                        holder.itemView.getTag() != game) {

                    return;
                }

                // The attached view's layout params are resized in place, so with an imageSize of
                // 120 the item becomes 120 by 120.
                RecyclerView.LayoutParams lp = (RecyclerView.LayoutParams) holder.itemView.getLayoutParams();
                lp.width = imageSize;
                lp.height = imageSize;
                holder.itemView.setLayoutParams(lp);

                ((ImageView)holder.itemView).setImageBitmap(bitmap);

                holder.itemView.setOnClickListener(v -> {

                    if(onGameClickListener != null) {

                        // Each click hands the game over in a new SoftReference.
                        onGameClickListener.onGameClick(new SoftReference<>(game));
                    }
                });
            }
        });
    }

    @Override
    public int getItemCount() {
        return gamesHistoryList == null ? 0 : gamesHistoryList.size();
    }

    public void setList(List<Game> gameList) {

        this.gamesHistoryList = gameList;
        // Redraws all items because no finer change is reported; thumbnails still loading for
        // earlier games are dropped by the tag check.
        notifyDataSetChanged();
    }

    /**
     * Holds no fields of its own, since the item view carries its game in its tag.
     */
    public class GamesHistoryViewHolder extends RecyclerView.ViewHolder {

        public GamesHistoryViewHolder(View itemView) {
            super(itemView);
        }
    }
}
