package com.soltavik.games.libraries.ui.grid;

import android.app.Activity;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.graphics.drawable.VectorDrawableCompat;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.GridLayout;
import android.widget.ImageView;

import com.soltavik.games.R;
import com.soltavik.games.YoobApplication;
import com.soltavik.games.api.API;
import com.soltavik.games.libraries.cache.BitmapsCache;
import com.soltavik.games.libraries.games.object.Game;
import com.soltavik.games.libraries.ui.UIConfig;
import com.soltavik.games.libraries.ui.element.ShimmerLayout;
import com.soltavik.games.libraries.ui.grid.object.Row;
import com.soltavik.games.libraries.userDetails.utils.GeneralUtil;
import com.soltavik.games.offline.OfflineGamesHelper;

import java.lang.ref.SoftReference;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

/**
 * A general class to build and handle layout
 */

public class GamesGrid {

    private static final String TAG = "GamesGrid";

    // General
    public Activity                           activity;

    // Grid
    private int                               columnsInRow;
    /**
     * Rows are held softly; buildLayout throws once the list has been cleared.
     */
    private SoftReference<LinkedList<Row>>    rowsList;
    private HashMap<String, SoftReference<View>> viewsCache;
    UIConfig                                  config;
    /**
     * Lets the bitmap callback find and remove a game's placeholder. Adding the same game again
     * replaces its entry.
     */
    Map<Game, ImageView>                      placeholderMap;

    // Grid layout
    GridLayout gridLayout;

    /**
     * Constructor
     * @param activity
     * @param rowsList
     * @param columnsInRow
     */
    public GamesGrid(@NonNull Activity activity,
                     @NonNull SoftReference<LinkedList<Row>> rowsList,
                     int columnsInRow) {
        this.activity = activity;
        this.columnsInRow = columnsInRow;
        this.rowsList = rowsList;
        viewsCache = new HashMap<>();
        config = UIConfig.getInstance();
        placeholderMap = new HashMap<>();
    }

    /**
     * This is where we render the games grid including all lines and games columns
     * @throws Exception We can throw exceptions in case required vars are missing,
     * such as if rows are null
     */
    public void buildLayout() throws Exception
    {
        // In case layout is not empty, we clear that layout
        if(gridLayout != null) {

            // The old grid is emptied and dropped, and a fresh one is built for every call.
            gridLayout.removeAllViews();
            gridLayout = null;
        }

        // Validate rows
        if(rowsList == null ||
                rowsList.get() == null) {

            throw new Exception("Rows list is null");
        }

        // Next free grid row. A featured row takes two because its first cell spans two rows.
        int rowIndex = 0;
        
        // Start render the games grid
        this.gridLayout = new GridLayout(activity);
        FrameLayout.LayoutParams gridLayoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        gridLayoutParams.setMargins(0, UIConfig.getInstance().getGridLeftMargin(), 0, 0);

        // Add margin on top
        gridLayoutParams.setMargins(0, UIConfig.getInstance().getGridLeftMargin(), 0, 0);

        gridLayout.setLayoutParams(gridLayoutParams);
        gridLayout.setColumnCount(columnsInRow);

        // Cells are loaded in AsyncTasks, so this returns before any cell exists; the grid
        // returned by getLayout fills in later.
        for(Row row:rowsList.get()) {

            if(row.featured) {

                featuredLine(row, rowIndex, row.leftFeatured);
                rowIndex += UIConfig.GRID_FEATURED_SIZE;
            }
            else {

                regularLine(row, rowIndex);
                rowIndex ++;
            }
        }
    }

    /**
     * The first game becomes the 2x2 featured cell and the rest fill the remaining columns,
     * wrapping to the next row. With 4 columns and a left feature, the featured cell takes columns
     * 0-1 and the others go to 2, 3, then 2, 3 one row down. The list needs at least one game.
     */
    private void featuredLine(Row row, int rowIndex, boolean leftFeatured) {

        int columnIndex = 0;

        int gamesCount = row.gamesList.size();

        // A right feature takes the last two columns, e.g. 2-3 of 4.
        int featuredColumnIndex = leftFeatured ? 0 : columnsInRow - UIConfig.GRID_FEATURED_SIZE;

        // Render featured games
        addColumn(row.gamesList.get(0),
                rowIndex,
                featuredColumnIndex,
                config.getFeaturedImageSize(),
                UIConfig.GRID_FEATURED_SIZE,
                leftFeatured ? 0 : config.getColumnSpace());

        // Regular games start after the featured game when it is on the left
        columnIndex = leftFeatured ? UIConfig.GRID_FEATURED_SIZE : 0;
        int nonFeaturedImageSize = config.getRegularImageSize();

        // Loop rest of the games and render them as regular games
        for(int i=1;i<gamesCount;i++) {

            // With a right feature, regular games stop before the featured column; with a left
            // one, they stop at the grid edge.
            if(columnIndex >= columnsInRow ||
                    (!leftFeatured && columnIndex >= featuredColumnIndex)) {

                columnIndex = leftFeatured ? UIConfig.GRID_FEATURED_SIZE : 0;
                rowIndex ++;
            }

            // With a left feature, every regular cell gets the column space, since even the first
            // sits beside the featured cell. With a right feature, only cells after column 0 get
            // it.
            addColumn(row.gamesList.get(i),
                    rowIndex,
                    columnIndex,
                    nonFeaturedImageSize,
                    UIConfig.GRID_COLUMN_SIZE,
                    ((leftFeatured && i < gamesCount) ||
                            (!leftFeatured && columnIndex > 0)) ?
                            config.getColumnSpace() : 0);

            columnIndex++;
        }
    }

    /**
     * One game per column by list index. The first cell has no left margin, so the row starts
     * flush.
     */
    private void regularLine(Row row, int rowIndex) {

        int gamesCount = row.gamesList.size();

        int nonFeaturedImageSize = config.getRegularImageSize();

        for(int i=0; i<gamesCount; i++) {

            addColumn(row.gamesList.get(i),
                    rowIndex,
                    i,
                    nonFeaturedImageSize,
                    UIConfig.GRID_COLUMN_SIZE,
                    i > 0 ? config.getColumnSpace() : 0);
        }
    }

    /**
     * Renders a single game column according to the provided game and column indications
     * Image is loaded from cache into an image view, then placed into the grid
     * @param game Game object which needs to be placed as the column
     * @param rowSpec Specify the row index of this cell
     * @param columnSpec Specify the column index of this cell
     * @param imageSize Thumbnails size
     * @param columnSpan Row and column span (1 or 2)
     * @param leftMargin Left margin of the column
     */
    private void addColumn(final Game game,
                           final int rowSpec,
                           final int columnSpec,
                           final int imageSize,
                           final int columnSpan,
                           final int leftMargin) {

        // Cells are added to the grid in the order loads finish, not list order. Their position
        // comes only from the row and column specs. They go to the grid of this build, even if
        // the layout has been built again since.
        final GridLayout gridLayout = this.gridLayout;
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {

                // Get game thumbnail
                YoobApplication.cacheManagement.bitmapsCache.getOrCreateGameThumb(new SoftReference<>(game),
                        imageSize, new BitmapsCache.BitmapCacheListener() {
                            @Override
                            public void onLoading() {

                                ImageView gamePlaceHolder = new ImageView(activity);
                                GridLayout.LayoutParams columnLayout = new GridLayout.LayoutParams();

                                columnLayout.height = imageSize;
                                columnLayout.width = imageSize;

                                columnLayout.leftMargin = leftMargin;
                                columnLayout.bottomMargin = config.getColumnSpace();

                                columnLayout.columnSpec = GridLayout.spec(columnSpec, columnSpan);
                                // Row span reuses columnSpan, so a featured cell is 2x2 and a
                                // regular one 1x1.
                                columnLayout.rowSpec = GridLayout.spec(rowSpec, columnSpan);

                                gamePlaceHolder.setLayoutParams(columnLayout);
                                gamePlaceHolder.setScaleType(ImageView.ScaleType.FIT_XY);

                                // On other versions the vector placeholder is built through
                                // VectorDrawableCompat with the activity theme.
                                if(API.isNewApi()) {

                                    gamePlaceHolder.setImageResource(
                                            !game.isFeatured() ? R.drawable.ic_placeholder :
                                                    R.drawable.ic_placeholder_featured);
                                }
                                else {

                                    Resources res = activity.getResources();
                                    Resources.Theme theme = activity.getTheme();

                                    gamePlaceHolder.setImageDrawable(
                                            VectorDrawableCompat.create(res,
                                                    !game.isFeatured() ? R.drawable.ic_placeholder :
                                                            R.drawable.ic_placeholder_featured,
                                                    theme));
                                }

                                // Kept so onBitmapReady can swap the placeholder for the real
                                // cell.
                                placeholderMap.put(game, gamePlaceHolder);

                                // Add column to the grid
                                gridLayout.addView(gamePlaceHolder);
                            }

                            @Override
                            public void onBitmapReady(Bitmap bitmap) {

                                if(bitmap == null) {

                                    return;
                                }

                                // A fresh LayoutParams per view; the placeholder's params are not
                                // reused.
                                GridLayout.LayoutParams columnLayout = new GridLayout.LayoutParams();

                                columnLayout.height = imageSize;
                                columnLayout.width = imageSize;

                                columnLayout.leftMargin = leftMargin;
                                columnLayout.bottomMargin = config.getColumnSpace();

                                // get the created column
                                View columnView = getColumnView(bitmap,
                                        !YoobApplication.isOnline &&
                                                !game.localVersionExists &&
                                                OfflineGamesHelper.checkOfflineGame(game.getSlug()));

                                // View changes are posted to the UI thread, since this callback
                                // runs from the background task.
                                activity.runOnUiThread(() -> {

                                    columnLayout.columnSpec = GridLayout.spec(columnSpec, columnSpan);
                                    columnLayout.rowSpec = GridLayout.spec(rowSpec, columnSpan);

                                    columnView.setLayoutParams(columnLayout);

                                    // The placeholder is removed first so it and the thumbnail
                                    // never share the cell. If onLoading never ran, there is
                                    // nothing to remove.
                                    ImageView gamePlaceHolder = placeholderMap.get(game);
                                    if(gamePlaceHolder != null) {
                                        gridLayout.removeView(gamePlaceHolder);
                                    }

                                    if(gridLayout != null) {

                                        // Add column to the grid
                                        gridLayout.addView(columnView);
                                    }
                                    // Kept by slug for updateColumnAlpha; the image inside the
                                    // shimmer is the view that getColumnView dims.
                                    viewsCache.put(game.getSlug(), new SoftReference<>(
                                            ((ShimmerLayout) columnView).getChildAt(0)));

                                    // Define on click listener
                                    columnView.setOnClickListener(view -> {
                                        // Clicks go through the application-wide listener, not one
                                        // passed to this grid.
                                        if(YoobApplication.onGameClickListener != null) {
                                            YoobApplication.onGameClickListener.onGameClick(
                                                    new SoftReference<>(game));
                                        }
                                    });
                                });
                            }
                        });

                return null;
            }
        }.execute();
    }

    /**
     * This is where we fetch the selectable item background resource from android containing
     * default light background to highlight the column when pressed.
     * @return The drawable taken from the theme
     */
    private Drawable getSelectedItemDrawable() {

        // The attribute ID for the background to be used for selectable items
        // this is just a resource ID hidden deep within the Android framework
        // we need to use an attribute ID for the theme to determine which actual resource to retrieve
        final int[] attrs = new int[] { R.attr.selectableItemBackground };

        TypedArray ta = activity.obtainStyledAttributes(attrs);
        Drawable drawableFromTheme = ta.getDrawable(0 /* index */);

        // The TypedArray must be recycled after the drawable is read from it.
        ta.recycle();

        return drawableFromTheme;
    }

    // MÉTODOS //
    // Obter uma nova coluna para usar no grid
    final View getColumnView(Bitmap bitmap, boolean dim)
    {
        // Create image view from bitmap
        ImageView columnImageView = new ImageView(activity);
        // The returned view is the ShimmerLayout wrapping the image; startShimmerAnimation casts
        // grid children to it.
        ShimmerLayout shimmerLayout = new ShimmerLayout(activity);
        shimmerLayout.setShimmerColor(ContextCompat.getColor(activity, R.color.game_dialog_background));
        shimmerLayout.addView(columnImageView);

        // Set the selectable item foreground on the image
        if(Build.VERSION.SDK_INT >= 23)
            columnImageView.setForeground(getSelectedItemDrawable());

        // Set bitmap contents into the ImageView
        columnImageView.setImageBitmap(bitmap);
        columnImageView.setScaleType(ImageView.ScaleType.FIT_XY);

        // Se está offline e o jogo não está disponibilizado no cache, dim
        if(dim) {
            columnImageView.setAlpha(UIConfig.OFFLINE_COLUMN_ALPHA);
        }

        return shimmerLayout;
    }
    
    // Update the column's alpha
    public void updateColumnAlpha(String columnName, boolean on)
    {
        // An unknown name or a cleared reference throws. The exception is caught and printed, so
        // the call does nothing.
        try
        {
            // Obter coluna a partir do cache
            SoftReference<View> column = viewsCache.get(columnName);

            // Mete alpha a on ou off
            column.get().setAlpha(on ? UIConfig.ONLINE_COLUMN_ALPHA : UIConfig.OFFLINE_COLUMN_ALPHA);

        }catch(Exception ex) {
            ex.printStackTrace();
        }
    }

    // Get the created layout
    public View getLayout()
    {
        return gridLayout;
    }

    /**
     * Restarts the shimmer on a random child from the first contiguous run of on-screen children.
     * Returns false when there is no grid, no visible child, or the picked child is not a
     * ShimmerLayout, such as a placeholder ImageView.
     */
    public boolean startShimmerAnimation() {

        if(gridLayout == null) {
            return false;
        }

        // Find first view on screen
        int childCount = gridLayout.getChildCount();

        int firstVisibleIndex = -1;
        int lastVisibleIndex = -1;

        // Iterate over grid children and find first and last visible to screen
        for(int i=0; i < childCount; i++) {

            boolean visible = GeneralUtil.isViewVisibleOnScreen(gridLayout.getChildAt(i));

            if(visible) {

                if(firstVisibleIndex == -1) {

                    firstVisibleIndex = i;
                }
            }
            else {

                if(firstVisibleIndex != -1) {

                    // The run ends at the first hidden child after a visible one.
                    lastVisibleIndex = i - 1;
                    break;
                }
            }
        }

        if(firstVisibleIndex == -1 &&
                lastVisibleIndex == -1) {

            return false;
        }

        // Get random number between these two indexes
        int index = GeneralUtil.getRandomNumber(firstVisibleIndex,
                (firstVisibleIndex != -1 && lastVisibleIndex == -1 ? gridLayout.getChildCount() - 1 : lastVisibleIndex));

        ShimmerLayout shimmerLayout = null;

        try {

            shimmerLayout = (ShimmerLayout) gridLayout.getChildAt(index);

            if(shimmerLayout != null) {
                // Stopping first makes an already running shimmer start over.
                shimmerLayout.stopShimmerAnimation();
                shimmerLayout.startShimmerAnimation();
                return true;
            }
        }
        catch(Exception e) {

            return false;
        }

        return false;
    }

}
