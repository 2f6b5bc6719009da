/*
 * Foreground service that downloads, one at a time, every downloadable game not yet marked as
 * stored offline. Each start command first puts the service in the foreground, then either stops
 * it (STOP_SERVICE action) or starts a single RxJava chain held in downloading; isRunning keeps a
 * second chain from starting. The chain filters the game list, posts the first count on the main
 * thread, downloads games in sequence on the io scheduler while RxDownloader progress refreshes
 * the notification text, and ends in downloadFinished or downloadFailed. Both of these leave the
 * foreground and stop the service. The title field is shared between the counter updates and the
 * progress messages.
 */
package com.soltavik.games.offline;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.support.annotation.Nullable;

import com.crashlytics.android.Crashlytics;
import com.soltavik.games.R;
import com.soltavik.games.YoobApplication;
import com.soltavik.games.libraries.games.object.Game;

import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import timber.log.Timber;

public class DownloadGamesService extends Service {
    
    /**
     * Returned from onBind so bound clients get the running service instance directly.
     */
    public class ServiceBinder extends Binder {
        public DownloadGamesService getService() {
            return DownloadGamesService.this;
        }
    }

    /**
     * Base for each game's archive; downloadGame appends the converted slug and FILES_EXT.
     */
    private static final String ONLINE_STORAGE_URL = "https://games-storage.example/Html5-games/";
    private static final String FILES_EXT = ".zip";

    private static final String LOG_TAG = DownloadLogs.LOG_TAG;

    /**
     * Current notification heading, formatted from titleTemplate with the done and total counts;
     * progress messages reuse it.
     */
    private String title;
    private String titleTemplate;
    public static final String STOP_SERVICE = "download_stop_service";
    private DownloadGameNotificator notificator;
    private ServiceBinder mIBinder = new ServiceBinder();

    /**
     * Subscription of the active chain; a null or disposed value means no download is running.
     */
    private Disposable downloading;

    @Override
    public void onCreate() {
        super.onCreate();
        initService();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Called on every start as well as in onCreate, so each startForegroundService call is
        // followed by startForeground; initDependencies still runs its body only once.
        initService();
        // Any intent without the STOP_SERVICE action, a null one included, starts the download or
        // leaves a running one alone.
        if (intent != null
                && intent.getAction() != null
                && intent.getAction().equals(DownloadGamesService.STOP_SERVICE)) {
            // Disposing first keeps downloadFinished from running after the service has been told
            // to stop.
            stopDownloading();
            stopForeground(true);
            stopSelf();
        } else {
            startDownloading();
        }
        return Service.START_NOT_STICKY;
    }

    private void stopDownloading() {
        if (isRunning()) {
            downloading.dispose();
        }
        downloading = null;
    }

    private void startDownloading() {
        Timber.tag(LOG_TAG).i("Trying to start %s", downloading == null);
        // A start command that arrives while a chain is active is ignored, so repeated starts
        // never run downloads in parallel.
        if (isRunning()) return;
        checkStorage();
        // subscribeOn(io) runs the filtering on io, the first observeOn moves to the main thread
        // for the notification, the next returns to io for the downloads, and the results arrive
        // on the main thread.
        downloading = Single.just(YoobApplication.gamesManager.getAllGamesList())
                .map(this::prepareDownloadList)
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSuccess(this::prepareNotification)
                .observeOn(Schedulers.io())
                .flatMap(this::prepareGamesDownloading)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::downloadFinished, this::downloadFailed);
    }

    private boolean isRunning() {
        return downloading != null && !downloading.isDisposed();
    }

    /**
     * concat subscribes to one game's Single only after the previous one finishes, so files
     * download one by one; toList collects the flags in order. Failures become false, so the
     * counter still moves on: with 3 games it reads 1/3, 2/3, 3/3.
     */
    private Single<List<Boolean>> prepareGamesDownloading(List<Game> downloadList) {
        List<Single<Boolean>> result = new ArrayList<>();
        for (int i = 0; i < downloadList.size(); i++) {
            // Copies i into a variable the lambda can capture.
            int n = i;
            result.add(downloadGame(downloadList.get(i))
                    .doOnSuccess(t -> updateNotificationTitle(n + 1, downloadList.size())));
        }
        return Single.concat(result).toList();
    }

    private void updateNotificationTitle(int n, int total) {
        // Only stores the text; it reaches the notification with the next progress update.
        title = String.format(titleTemplate, n, total);
    }

    private void prepareNotification(List<Game> downloadList) {
        updateNotificationTitle(0, downloadList.size());
        notificator.updateDownloadNotification(
                title,
                getString(R.string.downloading_games_init));
    }

    private void onProgressUpdated(DownloadUpdate downloadUpdate) {
        // Progress events that arrive after the chain was disposed are dropped, so they can't post
        // the notification again after stopForeground removed it.
        if (!isRunning()) return;
        // For example, game "Chess" at 42 gives "Chess: 42%…" under the current count heading.
        String msg = downloadUpdate.title + ": " + downloadUpdate.progress + "%…";
        notificator.updateDownloadNotification(title, msg);
    }

    private void checkStorage() {
        File file = new File(OfflineGamesHelper.getGamesOfflineStorage());
        // Creates the offline folder and any missing parent folders before RxDownloader creates
        // files in it.
        if (!file.exists()) file.mkdirs();
    }

    private Single<Boolean> downloadGame(Game game) {
        // getGameOfflinePath converts the slug again; replacing dashes a second time changes
        // nothing.
        String slug = SlugConverter.convertCompatible(game.getSlug());
        RxDownloader downloader = new RxDownloader(
                game.getTitle(),
                OfflineGamesHelper.getGameOfflinePath(slug),
                ONLINE_STORAGE_URL + slug + FILES_EXT);

        // The progress subscription runs beside the download and is disposed in the success step
        // below.
        Disposable progressStream = downloader.listen()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::onProgressUpdated, Timber::e);

        // Completion maps to true and any error to false, so one failed game never ends the chain;
        // setExistOffline(true) runs only for games whose download completed.
        return downloader.download()
                .doOnError(e -> Timber.tag(LOG_TAG).w(e))
                .toSingleDefault(true)
                .doOnSuccess(game::setExistOffline)
                .doOnSuccess(d -> progressStream.dispose())
                .onErrorReturnItem(false);
    }

    private void downloadFinished(List<Boolean> results) {
        // Releases the service before any UI refresh or notice.
        releaseService();

        boolean isDownloadSomething = false;
        // True if at least one game downloaded; an empty list or all failures post no
        // notification.
        for (boolean result : results)
            if (result) {
                isDownloadSomething = true;
                break;
            }

        if (isDownloadSomething) {
            if (YoobApplication.parseGamesList != null)
                YoobApplication.parseGamesList.parseGames();

            YoobApplication.refreshGrid();
            notificator.publishOfflineGamesDownloaded();
        }
        Timber.tag(LOG_TAG).w("Download finished");
    }

    private void downloadFailed(Throwable e) {
        // Reached only by errors that escape the per-game onErrorReturnItem, such as errors while
        // filtering or posting the notification.
        releaseService();
        Timber.tag(LOG_TAG).e(e);
        Crashlytics.logException(e);
    }

    private void releaseService() {
        // Runs on both end paths and also when the chain has already completed; nulling makes
        // isRunning false, so late progress updates are ignored.
        if (isRunning()) {
            downloading.dispose();
        }

        downloading = null;
        stopForeground(true);
        stopSelf();
        Timber.tag(LOG_TAG).w("Download released");
    }

    private List<Game> prepareDownloadList(List<Game> gameList) {
        List<Game> result = new ArrayList<>();
        for (Game game : gameList) {
            // Same rule as OfflineGamesHelper.needToDownloadGames, so a start decided there gets a
            // non-empty list from the same games.
            if (game.isDownloadable() && !game.isExistOffline()) result.add(game);
        }
        return result;
    }

    private void initService() {
        initDependencies();
        startServiceForeground();
    }

    private void initDependencies() {
        // notificator also marks that the body has already run, since onCreate and onStartCommand
        // both call this.
        if (notificator == null) {
            notificator = new DownloadGameNotificator(getApplicationContext());
            titleTemplate = getString(R.string.downloading_games_template);
        }
    }

    private void startServiceForeground() {
        // Uses the id that updateDownloadNotification posts to, so later updates replace this
        // notification.
        startForeground(
                DownloadGameNotificator.ID_NOTIFICATION_DOWNLOADING,
                notificator.getFirstDownloadNotification(this));
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return mIBinder;
    }
}
