/*
 * Robolectric tests of how GameActivity gets a game to play: from an offline zip unpacked to the
 * pre-cached folder, from the online URL when the version is 0, from a stored version folder on
 * disk, or not at all after five failed downloads; plus the pruning of stored games. Each test
 * parses the bundled games list the way the splash does, then opens a game through the intent
 * MainActivity's click builds, with currentGame set first. Static game state in YoobApplication is
 * cleared before and after each test, and logs are checked through ShadowLog tags.
 */
package com.soltavik.games;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.soltavik.games.activities.GameActivity;
import com.soltavik.games.api.API;
import com.soltavik.games.api.GameDownload;
import com.soltavik.games.libraries.games.GamesManager;
import com.soltavik.games.libraries.games.object.Game;
import com.soltavik.games.libraries.parse.ParseGamesList;
import com.soltavik.games.offline.OfflineGamesHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Collections;
import java.util.Map;
import java.util.Scanner;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import timber.log.Timber;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class GameTest {

    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Each Application's onCreate plants a tree into Timber's static forest; keep one.
        Timber.uprootAll();
        // The DebugTree hands Timber's logs to android.util.Log, where ShadowLog records them for
        // the log asserts.
        Timber.plant(new Timber.DebugTree());
        clearShared();
    }

    @After
    public void tearDown() {
        clearShared();
    }

    private static void clearShared() {
        YoobApplication.currentGame = null;
        YoobApplication.loaderListener = null;
        YoobApplication.gameActivityListener = null;
        YoobApplication.gameDownload = null;
        YoobApplication.loaderActivityIsShown = false;
    }

    // Guards the job: offline, a game with an offline copy unzips from it and plays, then back closes it.
    @Test
    public void playsOfflineCopy() throws Exception {
        String slug = "my-dolphin-show-5";
        // The offline copy is a zip at the path OfflineGamesHelper gives for the slug, holding an
        // index and one nested script.
        writeZip(new File(OfflineGamesHelper.getGameOfflinePath(slug)), "index.html", "js/game.js");
        parseDefaultGames();
        // A null active network makes the device look offline.
        goOffline();

        ActivityController<GameActivity> game = open(slug);
        GameActivity activity = game.get();
        File index = new File(YoobApplication.getAppPath() + "/" + GameDownload.PRE_CACHED_DIR + "/" + slug
                + "/index.html");
        assertTrue(index.exists());
        assertTrue(new File(index.getParentFile(), "js/game.js").exists());
        WebView page = page(activity);
        // The page loads the unpacked index as a file URL.
        assertEquals("file://" + index.getAbsolutePath(), shadowOf(page).getLastLoadedUrl());
        View loader = activity.findViewById(R.id.game_loader);
        assertEquals(View.VISIBLE, loader.getVisibility());
        assertTrue(YoobApplication.loaderActivityIsShown);
        // The opened game's slug is the first entry of the comma-separated games_history.
        assertEquals(slug, YoobApplication.preference.getString("games_history", "").split(",")[0]);

        // Simulating the page's finish hides the loader and clears the static loader flag.
        shadowOf(page).getWebViewClient().onPageFinished(page, shadowOf(page).getLastLoadedUrl());
        assertEquals(View.GONE, loader.getVisibility());
        assertFalse(YoobApplication.loaderActivityIsShown);

        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        // Driving the lifecycle to destroy clears the static listeners the activity set.
        game.pause().stop().destroy();
        assertNull(YoobApplication.gameActivityListener);
        assertNull(YoobApplication.loaderListener);
    }

    // Guards the online branch: a game with version 0 opens on its online URL, with no download.
    @Test
    public void versionZeroPlaysOnline() throws Exception {
        parseDefaultGames();
        GameActivity activity = open("zombies-td").get();
        Game game = YoobApplication.gamesManager.getBySlug("zombies-td").get();
        assertEquals(API.getGameUrl(game), shadowOf(page(activity)).getLastLoadedUrl());
        // The online branch creates no GameDownload.
        assertNull(YoobApplication.gameDownload);
        assertFalse(activity.isFinishing());

        // A failed image on the page is no page error; the page's own failure is told with its code and text.
        WebView page = page(activity);
        // Clearing the log leaves only the two errors below to count.
        ShadowLog.clear();
        // The image request is not for the main frame and logs nothing; the main-frame one logs
        // once with the host-lookup code -2, the description and the URL.
        shadowOf(page).getWebViewClient().onReceivedError(page, request("https://cdn.example/a.png", false), error());
        shadowOf(page).getWebViewClient().onReceivedError(page, request(API.getGameUrl(game), true), error());
        assertEquals(1, ShadowLog.getLogsForTag("Yoob_GameActivity").size());
        assertEquals("onReceivedLoadError -2 net::ERR_NAME_NOT_RESOLVED " + API.getGameUrl(game),
                ShadowLog.getLogsForTag("Yoob_GameActivity").get(0).msg);
    }

    // Guards the error path: a game that can't be had is tried 5 times (4 retries), then the user is told and it closes.
    @Test
    public void failedDownloadRetriesThenCloses() throws Exception {
        parseDefaultGames();
        goOffline();
        GameActivity activity = open("cut-the-rope").get();
        // Each failed attempt logs one line starting with onFailed: 1 first try + 4 retries = 5.
        long attempts = ShadowLog.getLogsForTag("Yoob_GameDownload").stream()
                .filter(l -> l.msg.startsWith("onFailed")).count();
        assertEquals(5, attempts);
        assertEquals(app.getString(R.string.game_download_failed), ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }

    // Guards the local copy: a stored version plays from disk (index.htm too), and nothing is downloaded.
    @Test
    public void storedVersionPlaysWithoutDownload() throws Exception {
        // Stored games live under app path / slug / version; the page loads from this folder only
        // if it matches the version the bundled list gives cut-the-rope.
        File dir = new File(YoobApplication.getAppPath() + "/cut-the-rope/2");
        writeFile(new File(dir, "index.htm"));
        parseDefaultGames();
        GameActivity activity = open("cut-the-rope").get();
        assertEquals("file://" + dir.getAbsolutePath() + "/index.htm", shadowOf(page(activity)).getLastLoadedUrl());
        // gameDownload exists, but its private download task was never started.
        assertNull(ReflectionHelpers.getField(YoobApplication.gameDownload, "downloadTask"));
        assertFalse(activity.isFinishing());
    }

    // Guards MAX_LOCAL_GAMES: with 3 games stored, one past the limit is removed with its files and folders.
    @Test
    public void gamesPastLimitAreRemoved() throws Exception {
        String[] stored = {"a", "b", "c"};
        // Game d is listed first with version 1 and has no files; a, b and c follow, each with an
        // index and a script stored under version 1.
        StringBuilder json = new StringBuilder("{\"games\":[{\"slug\":\"d\",\"version\":1}");
        for (String slug : stored) {
            writeFile(new File(YoobApplication.getAppPath() + "/" + slug + "/1/index.html"));
            writeFile(new File(YoobApplication.getAppPath() + "/" + slug + "/1/js/game.js"));
            json.append(",{\"slug\":\"").append(slug).append("\",\"version\":1}");
        }
        new ParseGamesList(json.append("]}").toString()).parseGames();
        // Only games with files on disk count as local, so d is left out: 3.
        assertEquals(3, YoobApplication.gamesManager.getLocalGamesList().getListSize());

        // Pruning for d removes one of the three stored folders whole, leaving 2.
        GameDownload.deleteLocalGames(YoobApplication.gamesManager.getBySlug("d").get());
        int left = 0;
        for (String slug : stored) {
            if (new File(YoobApplication.getAppPath() + "/" + slug).exists()) left++;
        }
        assertEquals(2, left);
    }

    /** Opens the game the way MainActivity's click does. */
    private ActivityController<GameActivity> open(String slug) {
        YoobApplication.currentGame = YoobApplication.gamesManager.getBySlug(slug);
        // setup() takes the activity through create, start and resume; the tests assert right
        // after it.
        return Robolectric.buildActivity(GameActivity.class,
                GamesManager.getGameIntent(app, YoobApplication.currentGame)).setup();
    }

    private static WebResourceRequest request(String url, boolean mainFrame) {
        // Only the URL and main-frame flag vary; the request is a plain GET with no headers,
        // redirect or gesture.
        return new WebResourceRequest() {
            public Uri getUrl() {
                return Uri.parse(url);
            }

            public boolean isForMainFrame() {
                return mainFrame;
            }

            public boolean isRedirect() {
                return false;
            }

            public boolean hasGesture() {
                return false;
            }

            public String getMethod() {
                return "GET";
            }

            public Map<String, String> getRequestHeaders() {
                return Collections.emptyMap();
            }
        };
    }

    private static WebResourceError error() {
        // A host-lookup failure with its network error text, the pair the activity's log line is
        // checked against.
        return new WebResourceError() {
            public int getErrorCode() {
                return WebViewClient.ERROR_HOST_LOOKUP;
            }

            public CharSequence getDescription() {
                return "net::ERR_NAME_NOT_RESOLVED";
            }
        };
    }

    private static WebView page(GameActivity activity) {
        // The WebView is taken as the first child of game_container.
        return (WebView) ((ViewGroup) activity.findViewById(R.id.game_container)).getChildAt(0);
    }

    /** Parses the bundled games list, as the splash does on a first run. */
    private void parseDefaultGames() {
        // The \A delimiter makes the whole raw resource one token.
        Scanner scanner = new Scanner(app.getResources().openRawResource(R.raw.default_json)).useDelimiter("\\A");
        new ParseGamesList(scanner.next()).parseGames();
    }

    private void goOffline() {
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
    }

    private static void writeFile(File file) throws IOException {
        // Creates any missing parent folders before the write.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write("<html></html>".getBytes("UTF-8"));
        }
    }

    private static void writeZip(File zip, String... names) throws IOException {
        zip.getParentFile().mkdirs();
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            for (String name : names) {
                // Every entry gets the same small HTML body; only the names matter to the unzip
                // checks.
                out.putNextEntry(new ZipEntry(name));
                out.write("<html></html>".getBytes("UTF-8"));
                out.closeEntry();
            }
        }
    }
}
