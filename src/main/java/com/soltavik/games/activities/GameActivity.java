/*
 * Registers itself in YoobApplication's shared fields, then either starts a GameDownload or loads
 * the game's online URL. The public on* methods are its callbacks: progress and download end or
 * failure, then page load events. A finished download becomes a file URL for the page, a failed
 * one closes the screen, and a finished page load hides the loader. onDestroy cancels the download
 * and clears the shared fields only while they still point at this activity.
 */
package com.soltavik.games.activities;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.soltavik.games.R;
import com.soltavik.games.YoobApplication;
import com.soltavik.games.api.API;
import com.soltavik.games.api.GameDownload;
import com.soltavik.games.libraries.games.object.Game;
import com.soltavik.games.libraries.ui.activity.OrientationActivity;
import com.soltavik.games.libraries.ui.gamesHistory.GamesHistoryUIManager;
import com.soltavik.games.libraries.web.WebViewPage;

import java.io.File;

import timber.log.Timber;

/**
 * Plays the current game: from a local copy (downloaded, or the offline copy when offline) when the
 * game has one, otherwise from its online URL. The loader shows until the page has loaded.
 * Download callbacks may come from a background thread, so views are touched on the UI thread.
 */
public class GameActivity extends OrientationActivity {

    private static final String TAG = "Yoob_GameActivity";
    private static final String INDEX_FILE = "index.html";
    private static final String INDEX_FILE_SHORT = "index.htm";

    private WebViewPage page;
    private View loader;
    private ProgressBar loaderProgress;
    private TextView loaderText;
    private GameDownload gameDownload;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // OrientationActivity closes when there is no current game.
        if (isFinishing()) return;

        setContentView(R.layout.activity_game);
        loader = findViewById(R.id.game_loader);
        loaderProgress = findViewById(R.id.game_loader_progress);
        loaderText = findViewById(R.id.game_loader_text);
        page = new WebViewPage(this, this);
        ((ViewGroup) findViewById(R.id.game_container)).addView(page);

        // onDestroy clears these only while gameActivityListener is still this activity.
        YoobApplication.loaderListener = this;
        YoobApplication.gameActivityListener = this;
        YoobApplication.loaderActivityIsShown = true;

        // get() is used without a null check, relying on the finishing check above.
        Game game = YoobApplication.currentGame.get();
        Timber.tag(TAG).i("Playing " + game.getSlug());
        GamesHistoryUIManager.addGame(game);

        // For example, version 3 always takes the download branch; version 0 takes it only when
        // offline with an offline copy, and otherwise loads the online URL.
        if (game.getVersion() > 0 || (!YoobApplication.isOnline() && game.isExistOffline())) {
            gameDownload = new GameDownload(YoobApplication.currentGame);
            // Published for other code to reach the running download; onDestroy clears it again.
            YoobApplication.gameDownload = gameDownload;
            gameDownload.download();
        } else {
            loadUrl(API.getGameUrl(game));
        }
    }

    public void loadUrl(String url) {
        if (page != null) {
            page.load(url, null);
        }
    }

    public void onDownloadStarted(String url) {
        Timber.tag(TAG).i("onDownloadStarted " + url);
        // Resets the bar to 0 with the downloading text before the first progress report.
        onProgressChanged(0, true);
    }

    public void onProgressChanged(int progress, boolean isDownload) {
        runOnUiThread(() -> {
            loaderProgress.setProgress(progress);
            // The format string receives the percent, and isDownload picks between the downloading
            // and the page-loading wording.
            loaderText.setText(getString(isDownload ? R.string.game_downloading_progress
                    : R.string.game_loading_progress, progress));
        });
    }

    public void onDownloadFinished(String path) {
        Timber.tag(TAG).i("onDownloadFinished " + path);
        // The file name is appended straight to path, so path must end with a separator, e.g.
        // "/games/slug/" + "index.html"; index.htm is chosen whenever index.html is absent,
        // without checking that it exists.
        String index = new File(path + INDEX_FILE).exists() ? INDEX_FILE : INDEX_FILE_SHORT;
        runOnUiThread(() -> loadUrl("file://" + path + index));
    }

    public void onDownloadFailed(Exception e) {
        Timber.tag(TAG).e("onDownloadFailed " + e.getMessage());
        runOnUiThread(() -> {
            Toast.makeText(this, R.string.game_download_failed, Toast.LENGTH_LONG).show();
            // The screen closes after a failed download, as there is nothing to show.
            finish();
        });
    }

    public void onLoadStarted(String url) {
        Timber.tag(TAG).i("onLoadStarted " + url);
    }

    public boolean shouldOverrideUrlLoading(String url) {
        // Game plays load in the page.
        return false;
    }

    public void onReceivedLoadError(int errorCode, String description, String failingUrl) {
        Timber.tag(TAG).w("onReceivedLoadError " + errorCode + " " + description + " " + failingUrl);
    }

    public void onLoadFinished(String url) {
        Timber.tag(TAG).i("onLoadFinished " + url);
        // The loader hides only once the page has loaded, not when the download ends.
        loader.setVisibility(View.GONE);
        YoobApplication.loaderActivityIsShown = false;
    }

    @Override
    public void onBackPressed() {
        applyActionAfterAd(this::finish);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pauses and resumes the page together with the activity.
        if (page != null) page.onHide();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (page != null) page.onShow();
    }

    @Override
    protected void onDestroy() {
        // Any running download is cancelled before the page is torn down.
        if (gameDownload != null) gameDownload.cancel();
        // Another game's activity may have taken the shared fields meanwhile.
        if (YoobApplication.gameActivityListener == this) {
            YoobApplication.loaderListener = null;
            YoobApplication.gameActivityListener = null;
            YoobApplication.gameDownload = null;
            YoobApplication.loaderActivityIsShown = false;
        }
        if (page != null) {
            page.onDestroy();
            // Nulled after destroy, so loadUrl, onPause and onResume skip the page from then on.
            page = null;
        }
        super.onDestroy();
    }
}
