/*
 * Makes sure a game's files exist on disk and reports the folder to
 * YoobApplication.loaderListener. It reuses an unpacked version folder or, when offline, the
 * pre-cached folder; otherwise it downloads a zip with AsyncDownload or, offline, reads a bundled
 * offline archive, and unpacks it with Zip. As the IDownload listener of AsyncDownload it forwards
 * start and progress, unpacks on success, and on failure calls download() again, up to
 * MAX_DOWNLOAD_RETRIES times. Paths follow appPath/slug/version/ for the current version and
 * appPath/precached/slug/ for pre-cached games, and each delete here first checks isInsideAppPath.
 */
package com.soltavik.games.api;

import android.support.annotation.NonNull;

import com.soltavik.games.YoobApplication;
import com.soltavik.games.api.interfaces.IDownload;
import com.soltavik.games.libraries.archive.Zip;
import com.soltavik.games.libraries.games.object.Game;
import com.soltavik.games.offline.OfflineGamesHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.SoftReference;

import timber.log.Timber;

public class GameDownload implements IDownload {


    public static final String PRE_CACHED_DIR = "precached";
    private final static String ARCHIVE_EXTENSION = ".zip";
    private static final String TAG = "Yoob_GameDownload";
    private static final int MAX_DOWNLOAD_RETRIES = 4;
    private static final int MAX_LOCAL_GAMES = 3;
    private File destination, preCachedDestination;  //destination file path of current version and pre-cached game

    private AsyncDownload downloadTask;
    private SoftReference<Game> game;
    private boolean isPreCachedFile = false;
    private String gamePath, preCachedPath; //gamePath=destination. precachedPath=preCachedDestination
    private int downloadRetriesCounter = 0;

    public GameDownload(@NonNull SoftReference<Game> game) {
        this.game = game;
    }

    /**
     * Deletes the files of the given game if its local version is incomplete, and deletes other local games
     * once MAX_LOCAL_GAMES is reached
     */
    public static void deleteLocalGames(Game skippedGame) {
        // Refreshed first, so the completeness check and the list below reflect the files on disk.
        YoobApplication.gamesManager.updateLocalVersions();
        if (!localVersionExists(skippedGame)) {
            deleteAllLocalVersions(skippedGame);
        }

        // Refreshed again so a deletion just made is counted in the size.
        YoobApplication.gamesManager.updateLocalVersions();
        int localGamesListSize = YoobApplication.gamesManager.getLocalGamesList().getListSize();
        if (localGamesListSize < MAX_LOCAL_GAMES) {//no need to delete
            return;
        }

        // Removes entries from the end of the list until the size drops below MAX_LOCAL_GAMES.
        // Example: size 5 deletes indices 4, 3 and 2, then stops at 2. An entry matching
        // skippedGame is passed over but still lowers the count, so with size 3 and skippedGame
        // last, nothing is deleted.
        while (localGamesListSize > 0 && localGamesListSize >= MAX_LOCAL_GAMES) {
            Timber.tag(TAG).i("deleteLocalGames " + localGamesListSize);
            localGamesListSize--;
            try {
                Game oldestGame = YoobApplication.gamesManager.getLocalGamesList().getGamesList().get(localGamesListSize);

                if (oldestGame != null) {
                    if (!oldestGame.getSlug().equals(skippedGame.getSlug())) {
                        deleteAllLocalVersions(oldestGame);
                        Timber.tag(TAG).i("Successfully deleted " + oldestGame.getSlug());
                    } else {
                        continue;
                    }
                } else {
                    break;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        YoobApplication.gamesManager.updateLocalVersions();
    }

    /**
     * Delete all cached games, current versions and pre cached games
     */
    public static boolean deleteAllLocalVersions(Game game) {
        // Returns false without deleting anything when either folder would resolve outside the app
        // folder.
        if (!isInsideAppPath(game)) {
            return false;
        }
        return deleteDirectory(new File(YoobApplication.getAppPath() + "/" + game.getSlug()))
                && deleteDirectory(new File(YoobApplication.getAppPath() + "/" + PRE_CACHED_DIR + "/" + game.getSlug()));
    }

    /**
     * @param game: the game to check
     * @return True: the game folders resolve to locations inside the app folder
     */
    private static boolean isInsideAppPath(Game game) {
        try {
            // The trailing separator keeps a sibling folder whose name only starts with the app
            // folder name from passing the prefix test. Canonical paths resolve ".." segments, so
            // a slug that climbs out of the app folder fails here.
            String base = new File(YoobApplication.getAppPath() + "/").getCanonicalPath() + File.separator;
            return new File(YoobApplication.getAppPath() + "/" + game.getSlug()).getCanonicalPath().startsWith(base)
                    && new File(YoobApplication.getAppPath() + "/" + PRE_CACHED_DIR + "/" + game.getSlug()).getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            // A path that can't be resolved is treated as outside the app folder.
            return false;
        }
    }

    /**
     * @param game: the game to check
     * @return True: game exist locally on device storage
     * False: game version haven't found
     */
    public static boolean localVersionExists(Game game) {
        try {
            // A version counts only if its folder holds index.html or index.htm; any exception,
            // such as a null game, gives false.
            File file = new File(YoobApplication.getAppPath() + "/" + game.getSlug() + "/" + game.getVersion());
            if (file.exists()) {
                File index1 = new File(YoobApplication.getAppPath() + "/" + game.getSlug() + "/" + game.getVersion() + "/index.html");
                File index2 = new File(YoobApplication.getAppPath() + "/" + game.getSlug() + "/" + game.getVersion() + "/index.htm");
                return index1.exists() || index2.exists();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    private boolean indexFileExists() {
        // Same test as localVersionExists, but for this instance's game; game.get() must not be
        // null here.
        File index1 = new File(YoobApplication.getAppPath() + "/" + game.get().getSlug() + "/" + game.get().getVersion() + "/index.html");
        File index2 = new File(YoobApplication.getAppPath() + "/" + game.get().getSlug() + "/" + game.get().getVersion() + "/index.htm");
        return index1.exists() || index2.exists();
    }

    //START DOWNLOAD
    public void download() {
        //check input
        if (game == null || game.get() == null || YoobApplication.loaderListener == null) {
            // onFailed counts this as an attempt, so a missing game or loaderListener is retried
            // before onDownloadFailed is sent.
            onFailed(new Exception("Game reference & File destination cannot / loaderListener be null"));
            return;
        }

        // Every path built below comes from the slug, so a slug that leads outside the app folder
        // stops here, before any file is touched.
        if (!isInsideAppPath(game.get())) {
            onFailed(new Exception("Invalid game slug"));
            return;
        }

        //if folder exist, but index file don't should delete previous version and update
        if (!indexFileExists()) deleteCurrentVersion();


        //delete old versions if needed
        deleteLocalGames(game.get());

        // Computed before the folder checks; onDownloadFinished later uses it to choose which path
        // to report.
        isPreCachedFile = !YoobApplication.isOnline() && game.get().isExistOffline();

        //local current version
        destination = new File(YoobApplication.getAppPath() + "/" + game.get().getSlug() + "/" + game.get().getVersion() + "/");//"gamesFolder/gameID/version/"

        //local pre-cached version
        preCachedDestination = new File(YoobApplication.getAppPath() + "/" + GameDownload.PRE_CACHED_DIR + "/" + game.get().getSlug() + "/");//"gamesFolder/precached/gameID/"
        gamePath = destination.getAbsolutePath() + "/";
        preCachedPath = preCachedDestination.getAbsolutePath() + "/";

        //check if version is exists
        if (destination.exists()) {
            // An existing folder here is taken as complete, because a folder without an index file
            // was deleted above; this includes an empty folder left by mkdirs on an earlier failed
            // try.
            YoobApplication.loaderListener.onDownloadFinished(gamePath);
            return;
            //check if is offline - is pre-cached
        } else if (!YoobApplication.isOnline() && preCachedDestination.exists()) {
            // Offline, a pre-cached copy is served as is, without unpacking.
            YoobApplication.loaderListener.onDownloadFinished(preCachedPath);
            return;
        }
        if (!destination.exists()) {//ensures target exists
            // AsyncDownload writes archive.zip straight into this folder, so it must exist before
            // the task starts.
            destination.mkdirs();
        }

        //start downloading
        if (YoobApplication.isOnline()) {
            // The archive is saved as gamePath/archive.zip, and AsyncDownload hands a stream over
            // it back through onDownloadFinished.
            downloadTask = new AsyncDownload(this, gamePath + "archive" + ARCHIVE_EXTENSION);
            //1. download base url
            //2. Game ID
            //3. game version ".zip"
            downloadTask.execute(API.GAMES_DOWNLOAD_URL + game.get().getSlug() + game.get().getVersion() + ".zip");
        } else if (isPreCachedFile) {
            //use the pre-cached version
            if (!preCachedDestination.exists()) {//ensures target exists
                preCachedDestination.mkdirs(); //create the target direcory
            }

            //try to unzip the pre-cached archive
            try {
                // Passing true makes onDownloadFinished unpack into preCachedDestination rather
                // than the version folder.
                onDownloadFinished(new SoftReference<>(new FileInputStream(new File(OfflineGamesHelper.getGameOfflinePath(game.get().getSlug())))), true);
            } catch (Exception e) {
                e.printStackTrace();
                onFailed(e);
            }
        } else {
            onFailed(new Exception("Download failed"));
        }

    }

    //CANCEL THE DOWNLOAD
    public void cancel() {
        if (downloadTask != null) {//cancel downloading task
            // cancel(false) does not interrupt the worker; its read loop stops at the next
            // isCancelled check.
            downloadTask.cancel(false);
            if (downloadTask.inProgress()) {
                // A task still running leaves a partly written version folder, so that folder is
                // removed.
                deleteCurrentVersion();
            }
        }
    }

    /**
     * Delete current version from device storage
     */
    private void deleteCurrentVersion() {
        try {
            if (!isInsideAppPath(game.get())) {
                return;
            }
            File file = new File(YoobApplication.getAppPath() + "/" + game.get().getSlug() + "/" + game.get().getVersion());
            if (file.exists()) {
                deleteDirectory(file);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Delete old versions of current game
     */
    private void deleteOldVersions() {
        // Version folders are named by number; a name that doesn't parse throws
        // NumberFormatException, which is caught, so that folder is kept.
        File gameDir = new File(YoobApplication.getAppPath() + "/" + game.get().getSlug() + "/");
        if (!gameDir.exists())
            return;
        File[] children = gameDir.listFiles();
        for (int i = 0; i < children.length; i++) {
            try {
                if (children[i].isDirectory()) {
                    // Example: with current version 5, folders 3 and 4 are deleted and 5 is kept.
                    if (Integer.parseInt(children[i].getName()) < game.get().getVersion()) {
                        deleteDirectory(children[i]);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Deletes the contents of a directory and subdirectories
     *
     * @param targetDirectory: which directory to delete and their subdirectories
     */
    private static boolean deleteDirectory(File targetDirectory) {
        if (targetDirectory == null) {
            return false;
        }
        // Works on plain files as well: the loop is skipped and the file is deleted directly.
        if (targetDirectory.isDirectory()) {
            File[] files = targetDirectory.listFiles();
            for (File file : files) {
                if (file.isDirectory()) {
                    deleteDirectory(file);
                } else {
                    file.delete();
                }
            }
        }
        // The result reflects only this last delete; failures on the children are ignored,
        // although a directory that still holds files won't be deleted.
        return targetDirectory.delete();

    }

    @Override
    public void onDownloadStarted(String urlDestination) {
        if (YoobApplication.loaderListener != null) {
            YoobApplication.loaderListener.onDownloadStarted(urlDestination);
        }
    }

    @Override
    public void onProgressChanged(int progress) {
        if (YoobApplication.loaderListener != null) {
            // The true flag is passed on unchanged with each progress value.
            YoobApplication.loaderListener.onProgressChanged(progress, true);
        }
    }

    @Override
    public void onDownloadFinished(SoftReference<InputStream> inputStream, boolean isPrecachedRequest) {
        // Cleared before unpacking, on success and on failure alike.
        YoobApplication.gameDownload = null;
        try {
            // isPrecachedRequest picks the target folder; the downloaded zip sits inside the
            // version folder, so unpacking a fresh download writes next to it.
            Zip.unzipGamePack(inputStream.get(), isPrecachedRequest ? preCachedDestination : destination);
            game.get().setLocalVersionExists(localVersionExists(game.get()));
            YoobApplication.refreshGrid();
            if (YoobApplication.loaderListener != null) {
                // The reported path follows isPreCachedFile, which download() set, not the
                // isPrecachedRequest argument.
                YoobApplication.loaderListener.onDownloadFinished(isPreCachedFile ? preCachedPath : gamePath);
            }
            destination.delete();
            deleteOldVersions();

            // Clears the soft reference only.
            inputStream.clear();
        } catch (Exception e) {
            e.printStackTrace();
            // An unpack failure goes through the same retry count as a failed download.
            onFailed(e);
        }

        Timber.tag(TAG).i("onDownloaded");
    }

    @Override
    public void onFailed(Exception e) {
        Timber.tag(TAG).e("onFailed: " + e.getMessage());
        YoobApplication.gameDownload = null;

        // The counter starts at 0 and lives on this instance, so there are four retries (five
        // attempts in all) before onDownloadFailed; cancel() runs first so a running task stops
        // and its partial folder is removed.
        if (downloadRetriesCounter < MAX_DOWNLOAD_RETRIES) {
            Timber.tag(TAG).e("Game download fallback counter: " + downloadRetriesCounter);
            downloadRetriesCounter++;
            cancel();
            download();

        } else {
            if (YoobApplication.loaderListener != null) {
                YoobApplication.loaderListener.onDownloadFailed(e);
            }
        }
    }


}
