/*
 * Sets up the app-wide services once per process in onCreate and keeps them in static fields, so
 * screens, services and helpers reach them without passing references. onCreate must have run
 * before any static helper that reads instance, such as getContext, getAppPath or isOnline. The
 * shared games grid is built by buildGamesGrid, detached from its container with removeParent, and
 * rebuilt on the main thread by refreshGrid from the online or the local list, depending on
 * connectivity. isOnline also caches its last answer in the isOnline field.
 */
package com.soltavik.games;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;

import com.parse.Parse;
import com.soltavik.games.activities.GameActivity;
import com.soltavik.games.activities.MainActivity;
import com.soltavik.games.api.API;
import com.soltavik.games.api.GameDownload;
import com.soltavik.games.api.VersionsManagement;
import com.soltavik.games.libraries.ads.AdsManagement;
import com.soltavik.games.libraries.ads.AdsUserListener;
import com.soltavik.games.libraries.cache.CacheManagement;
import com.soltavik.games.libraries.games.GamesManager;
import com.soltavik.games.libraries.games.SortGames;
import com.soltavik.games.libraries.games.object.Game;
import com.soltavik.games.libraries.games.object.GamesList;
import com.soltavik.games.libraries.inAppBilling.InAppBillingHelper;
import com.soltavik.games.libraries.os.Preference;
import com.soltavik.games.libraries.parse.ParseGamesList;
import com.soltavik.games.libraries.ui.UIConfig;
import com.soltavik.games.libraries.ui.gamesHistory.GamesHistoryUIManager;
import com.soltavik.games.libraries.ui.grid.GamesGrid;
import com.soltavik.games.libraries.ui.grid.listener.OnGameClickListener;
import com.soltavik.games.libraries.web.jsInterface.JSMobileInterface;
import com.soltavik.games.listener.NetworkStateListener;
import com.yandex.metrica.YandexMetrica;
import com.yandex.metrica.YandexMetricaConfig;

import java.io.File;
import java.lang.ref.SoftReference;

import timber.log.Timber;

/**
 * Holds the state that the screens, the services and the receivers share.
 */
public class YoobApplication extends Application implements AdsUserListener {

    private static final String TAG = "YoobApplication";
    private static final String APP_METRICA_KEY = "00000000-0000-0000-0000-000000000000";
    private static final String PARSE_APPLICATION_ID = "00000000000000000000000000000000";
    private static final String PARSE_SERVER = "https://m.games-portal.example/parse/";

    /**
     * Set first in onCreate; every static accessor below dereferences it.
     */
    private static YoobApplication instance;

    public static GameActivity loaderListener;
    public static GameActivity gameActivityListener;
    public static AdsManagement adsManagement;
    public static GamesManager gamesManager;
    public static InAppBillingHelper inAppBillingHelper;
    public static Preference preference;
    public static VersionsManagement versionsManagement;
    public static API api;
    public static ParseGamesList parseGamesList;
    public static GamesHistoryUIManager gamesHistoryUIManager;
    public static CacheManagement cacheManagement;
    public static GamesGrid gamesGrid;
    public static ViewGroup gridContainer;
    public static OnGameClickListener onGameClickListener;
    public static NetworkStateListener networkStateListener;
    /**
     * Held softly, so the game may be collected under memory pressure and get() can then return
     * null.
     */
    public static SoftReference<Game> currentGame;
    public static GameDownload gameDownload;
    public static JSMobileInterface gameJsInterface;
    /**
     * GameActivity sets this true while its loader is up, and false when the page finishes or the
     * activity is destroyed.
     */
    public static boolean loaderActivityIsShown = false;
    /**
     * Cached result of the last isOnline() call; it stays stale until that method runs again.
     */
    public static boolean isOnline = false;
    public static int screenWidthPx;
    public static float ppiRatio;

    private MainActivity mainActivityInstance;

    @Override
    public void onCreate() {
        super.onCreate();
        // Assigned before anything else, so isOnline() at the end of onCreate, and any static
        // accessor, finds it set.
        instance = this;
        Timber.plant(new Timber.DebugTree());

        YandexMetrica.activate(this, YandexMetricaConfig.newConfigBuilder(APP_METRICA_KEY).build());
        Parse.initialize(new Parse.Configuration.Builder(this)
                .applicationId(PARSE_APPLICATION_ID)
                .server(PARSE_SERVER)
                .build());

        preference = new Preference(this);
        api = new API(this);
        // VersionsManagement takes the preference and api built just above, so this order must
        // stay.
        versionsManagement = new VersionsManagement(preference, api);
        gamesManager = new GamesManager();
        cacheManagement = new CacheManagement();
        gameJsInterface = new JSMobileInterface();
        // The second argument is this object as AdsUserListener, whose isPremium() reads the
        // billing state.
        adsManagement = new AdsManagement(this, this);
        // Primes the cached isOnline field at start-up.
        isOnline();
    }

    public static Context getContext() {
        return instance;
    }

    public static String getAppPath() {
        // For example, with a files dir of /x/files this returns /x/files/games.
        return instance.getFilesDir().getAbsolutePath() + File.separator + "games";
    }

    public static Preference getPreference() {
        return preference;
    }

    public static boolean isOnline() {
        ConnectivityManager manager = (ConnectivityManager) instance.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null manager and no active network both count as offline.
        NetworkInfo networkInfo = manager == null ? null : manager.getActiveNetworkInfo();
        isOnline = networkInfo != null && networkInfo.isConnected();
        return isOnline;
    }

    /**
     * Must run before UIConfig is first used, as UIConfig reads these once.
     */
    public static void updateDimensions(Activity activity) {
        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // widthPixels is in physical pixels, and density is the dp-to-px factor, e.g. 2.0 on a
        // 320-dpi screen.
        screenWidthPx = metrics.widthPixels;
        ppiRatio = metrics.density;
    }

    public static boolean isGridExist() {
        return gamesGrid != null && gamesGrid.getLayout() != null;
    }

    /**
     * Detaches the shared grid view, so that another container can take it.
     */
    public static void removeParent() {
        // With gamesGrid null this throws, so callers check isGridExist first, as buildGamesGrid
        // does.
        View layout = gamesGrid.getLayout();
        if (layout != null && layout.getParent() != null) {
            ((ViewGroup) layout.getParent()).removeView(layout);
        }
    }

    public static void buildGamesGrid(Activity activity, SoftReference<GamesList> gamesList) {
        try {
            // The same column count drives both the sort into rows and the grid layout.
            int columns = UIConfig.getInstance().getColumnsInRow();
            // If the soft reference was cleared, get() gives null; any exception from here on is
            // caught and logged, and gamesGrid keeps the old grid.
            SortGames sortGames = new SortGames(gamesList.get(), columns, UIConfig.GRID_FEATURED_SIZE, true);
            sortGames.sort();
            GamesGrid grid = new GamesGrid(activity, new SoftReference<>(sortGames.rowsList), columns);
            grid.buildLayout();
            // The old grid's view is detached before the new one is installed, so it does not stay
            // in the container.
            if (gridContainer != null && isGridExist()) {
                removeParent();
            }
            gamesGrid = grid;
            if (gridContainer != null) {
                // removeAllViews clears anything else in the container, so it holds only the new
                // grid.
                gridContainer.removeAllViews();
                gridContainer.addView(gamesGrid.getLayout());
            }
        } catch (Exception e) {
            Timber.tag(TAG).e(e);
        }
    }

    /**
     * Builds the grid again on the main thread, from the list that the connection allows.
     */
    public static void refreshGrid() {
        // Posting to the main looper lets background callers ask for a rebuild, because views may
        // only be touched on the main thread.
        new Handler(Looper.getMainLooper()).post(() -> {
            // Falls back to the activity the current grid was built with when no MainActivity is
            // registered; with neither, nothing is rebuilt.
            Activity activity = instance.mainActivityInstance != null ? instance.mainActivityInstance
                    : (gamesGrid != null ? gamesGrid.activity : null);
            if (activity == null) return;
            // isOnline() is read again here, which also refreshes the cached field.
            buildGamesGrid(activity, new SoftReference<>(isOnline()
                    ? gamesManager.getOnlineGamesList() : gamesManager.getLocalGamesList()));
        });
    }

    /**
     * Lets refreshGrid prefer the main screen as the activity for the grid.
     */
    public void setMainActivityInstance(MainActivity mainActivity) {
        mainActivityInstance = mainActivity;
    }

    @Override
    public boolean isPremium() {
        // Reads the static flag that InAppBillingHelper last set, so it is false until billing has
        // answered.
        return InAppBillingHelper.isPremiumStatic();
    }
}
