/*
 * Static checks and paths for offline games. isNeedToStartService tests, in order and stopping at
 * the first false, that the app is not an Instant App, that the network is Wi-Fi, 4G or 3G, and
 * that some downloadable game is not yet offline. startService launches DownloadGamesService as a
 * foreground service. The path helpers set the layout shared by the service and RxDownloader: the
 * app path, then "/offline/", then the slug with underscores plus ".zip".
 */
package com.soltavik.games.offline;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.ContextCompat;

import com.soltavik.games.InstantAppHelper;
import com.soltavik.games.YoobApplication;
import com.soltavik.games.libraries.games.object.Game;

import java.io.File;
import java.util.List;

import timber.log.Timber;

public class OfflineGamesHelper {

    public static boolean isNeedToStartService(Context context, List<Game> gamesList) {
        boolean support = isSupportOfflineMode(context);
        Timber.tag(DownloadLogs.LOG_TAG).w("isNeedToStartService support %s", support);
        if (!support) return false;
        boolean goodForDownload = isNetworkGoodForDownload(context);
        Timber.tag(DownloadLogs.LOG_TAG).w("isNeedToStartService isNetworkGoodForDownload %s", goodForDownload);
        if (!goodForDownload) return false;
        boolean needToDownload = needToDownloadGames(gamesList);
        Timber.tag(DownloadLogs.LOG_TAG).w("isNeedToStartService needToDownloadGames %s", needToDownload);
        return needToDownload;
    }

    /**
     * Offline mode is not supported for Instant App
     */
    private static boolean isSupportOfflineMode(Context context) {
        return !InstantAppHelper.isInstantApp(context);
    }

    /**
     * Every other network type counts as not good for downloading.
     */
    public static boolean isNetworkGoodForDownload(Context context) {
        NetworkUtils.NetworkType networkType = new NetworkUtils(context).getNetworkType();
        return networkType.equals(NetworkUtils.NetworkType.WIFI)
                || networkType.equals(NetworkUtils.NetworkType._4G)
                || networkType.equals(NetworkUtils.NetworkType._3G);
    }

    public static boolean hasGamesToPlay(List<Game> gameList) {
        // True whenever the app is online; offline it needs at least one game already downloaded.
        return YoobApplication.isOnline || checkOfflineGames(gameList);
    }

    /**
     * Reads the per-game flags, not the files; checkOfflineGame checks the file itself.
     */
    public static boolean checkOfflineGames(List<Game> gameList) {
        for (Game game : gameList) {
            if (game.isDownloadable() && game.isExistOffline()) return true;
        }
        return false;
    }

    private static boolean needToDownloadGames(List<Game> gameList) {
        for (Game game : gameList) {
            if (game.isDownloadable() && !game.isExistOffline()) return true;
        }
        return false;
    }

    public static void startService(Context context) {
        Intent serviceIntent = new Intent(context, DownloadGamesService.class);
        // Under startForegroundService the service must call startForeground promptly, which
        // DownloadGamesService does in onCreate and onStartCommand.
        ContextCompat.startForegroundService(context, serviceIntent);
    }

    public static String getGameOfflinePath(String slug) {
        // For example, slug "word-search" becomes ".../offline/word_search.zip".
        return YoobApplication.getAppPath() + "/offline/" +
                SlugConverter.convertCompatible(slug) + ".zip";
    }

    public static String getGamesOfflineStorage() {
        return YoobApplication.getAppPath() + "/offline";
    }

    public static boolean checkOfflineGame(String slug) {
        File offlineGame = new File(getGameOfflinePath(slug));
        // A zero-length file counts as missing, such as the empty file RxDownloader creates before
        // a transfer that then writes nothing.
        return offlineGame.exists() && offlineGame.length() != 0;
    }
}
