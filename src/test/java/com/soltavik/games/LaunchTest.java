/*
 * Robolectric tests of the launch path through SplashScreen: storing and parsing the bundled games
 * list, handing the requested-game extra to the main screen, filling the grid, the one-time reset
 * of a stored list, the failure on an unreadable list, and the filling of related games. Stored
 * state is written straight into YoobApplication.preference under the games_list and
 * current_version keys, and private fields are read by reflection. AppRun drives the splash until
 * it starts MainActivity.
 */
package com.soltavik.games;

import android.app.Application;
import android.content.Intent;
import android.view.ViewGroup;

import com.soltavik.games.activities.MainActivity;
import com.soltavik.games.activities.SplashScreen;
import com.soltavik.games.libraries.games.object.Game;
import com.soltavik.games.libraries.parse.ParseGamesList;
import com.soltavik.games.libraries.parse.ParseRelatedGames;
import com.soltavik.games.libraries.ui.grid.object.Row;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Scanner;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    /**
     * The version name the splash stores with the bundled list; it has to match the bundled raw
     * resource.
     */
    private static final String BUNDLED_VERSION = "2026.12.1";

    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // The grid and its container are static and would outlive the previous test's activities.
        YoobApplication.gamesGrid = null;
        YoobApplication.gridContainer = null;
    }

    // The launch: bundled list stored and parsed, grid built, main screen opened with every game and the extras.
    @Test
    public void firstLaunchOpensMainWithBundledGames() throws Exception {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())
                .putExtra(MainActivity.REQUESTED_GAME_EXTRA, "juicy-dash");
        Intent main = AppRun.launchSplash(launch);
        assertNotNull("main screen not started", main);
        assertEquals("juicy-dash", main.getStringExtra(MainActivity.REQUESTED_GAME_EXTRA));

        assertEquals(BUNDLED_VERSION, YoobApplication.versionsManagement.getCurrentVersionName());
        Set<String> bundled = slugs(bundled().getJSONArray("games"));
        // The bundled list holds 12 games, and the stored list has exactly the same slugs.
        assertEquals(12, bundled.size());
        assertEquals(bundled, slugs(new JSONObject(YoobApplication.versionsManagement.getGamesList())
                .getJSONArray("games")));

        MainActivity activity = Robolectric.buildActivity(MainActivity.class, main).setup().get();
        assertEquals("juicy-dash", activity.getIntent().getStringExtra(MainActivity.REQUESTED_GAME_EXTRA));
        ViewGroup grid = (ViewGroup) YoobApplication.gamesGrid.getLayout();
        // The grid's layout is placed inside the main screen's grid container.
        assertSame(activity.findViewById(R.id.grid_container), grid.getParent());
        Set<String> shown = new HashSet<>();
        for (Row row : rows()) {
            for (Game game : row.gamesList) {
                shown.add(game.getSlug());
            }
        }
        assertEquals(bundled, shown);
        // Cells are added over time: up to 100 rounds of 100 ms wait for all 12.
        for (int i = 0; i < 100 && grid.getChildCount() < 12; i++) {
            AppRun.runFor(100);
        }
        assertEquals(12, grid.getChildCount());
    }

    // The reset key clears a stored list and version once; after that a stored list is kept, not replaced.
    @Test
    public void resetKeyClearsOnceThenStoredListIsKept() throws Exception {
        JSONObject two = bundled();
        JSONArray games = two.getJSONArray("games");
        // The stored list is cut to the bundled list's first two games and stored under version
        // old.
        two.put("games", new JSONArray().put(games.get(0)).put(games.get(1)));
        store(two.toString(), "old");

        // The reset has not run yet, so the bundled list and version replace the stored ones and
        // the key is then stored as false.
        assertNotNull(launch());
        assertEquals(BUNDLED_VERSION, YoobApplication.versionsManagement.getCurrentVersionName());
        assertEquals(12, YoobApplication.gamesManager.getAllGamesList().size());
        assertFalse(YoobApplication.preference.getBoolean(resetKey(), true));

        // Stored again after the reset has run, the two-game list and version old are kept as they
        // are.
        store(two.toString(), "old");
        assertNotNull(launch());
        assertEquals("old", YoobApplication.versionsManagement.getCurrentVersionName());
        assertEquals(two.toString(), YoobApplication.versionsManagement.getGamesList());
        assertEquals(2, YoobApplication.gamesManager.getAllGamesList().size());
    }

    // An unreadable stored list ends in the error toast and a closed splash, and the main screen never opens.
    @Test
    public void unreadableListShowsErrorAndClosesSplash() throws Exception {
        // Marking the reset as done makes the splash read the broken stored list instead of the
        // bundled one.
        YoobApplication.preference.putBoolean(resetKey(), false);
        store("not a games list", "old");

        SplashScreen splash = Robolectric.buildActivity(SplashScreen.class,
                app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup().get();
        // Eight seconds of looper and real time give the splash time to fail and close.
        AppRun.runFor(8000);
        assertTrue(splash.isFinishing());
        assertEquals(app.getString(R.string.error_try_again), ShadowToast.getTextOfLatestToast());
        // No activity was started, so no main screen intent is pending.
        assertNull(org.robolectric.Shadows.shadowOf(app).getNextStartedActivity());
    }

    // Related games: the list's known games first, never the game itself, then fallbacks up to five, none null.
    @Test
    public void relatedGamesFillWithFallbacks() throws Exception {
        JSONObject list = bundled();
        new ParseGamesList(list.toString()).parseGames();
        JSONArray related = new JSONArray().put(new JSONObject().put("slug", "mahjong-tiles"))
                .put(new JSONObject().put("slug", "super-sprint-karts"))
                .put(new JSONObject().put("slug", "no-such-game"));
        // Trace: mahjong-tiles is known and kept; super-sprint-karts is the game itself and
        // skipped; no-such-game is unknown and skipped; four fallbacks then fill the list to five.
        assertEquals(Arrays.asList("mahjong-tiles", "zombies-td", "my-dolphin-show-5", "cut-the-rope", "juicy-dash"),
                slugs(ParseRelatedGames.parse("super-sprint-karts", related)));

        // A list without the first fallback game: parsed again, it is gone, and no null takes its place.
        list.getJSONArray("games").remove(0);
        new ParseGamesList(list.toString()).parseGames();
        assertNull(YoobApplication.gamesManager.getBySlug("zombies-td").get());
        // With zombies-td gone, my-dolphin-show-5 leads the fallbacks, and super-sprint-karts and
        // jelly-collapse fill the last places.
        assertEquals(Arrays.asList("my-dolphin-show-5", "cut-the-rope", "super-sprint-karts", "juicy-dash",
                "jelly-collapse"), slugs(ParseRelatedGames.parse("frizzle-fraz-6", new JSONArray())));
    }

    private Intent launch() throws InterruptedException {
        return AppRun.launchSplash(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
    }

    private static void store(String list, String version) {
        YoobApplication.preference.putString("games_list", list);
        YoobApplication.preference.putString("current_version", version);
        YoobApplication.preference.commit();
    }

    private static String resetKey() throws Exception {
        // The private reset key is read by reflection so the tests use the splash's own key.
        return ReflectionHelpers.getStaticField(SplashScreen.class, "NEW_JSON_RESET_KEY");
    }

    private JSONObject bundled() throws Exception {
        return new JSONObject(new Scanner(app.getResources().openRawResource(R.raw.default_json))
                .useDelimiter("\\A").next());
    }

    private static Set<String> slugs(JSONArray games) throws Exception {
        Set<String> slugs = new HashSet<>();
        for (int i = 0; i < games.length(); i++) {
            slugs.add(games.getJSONObject(i).getString("slug"));
        }
        return slugs;
    }

    private static List<String> slugs(List<Game> games) {
        List<String> slugs = new ArrayList<>();
        for (Game game : games) {
            // A null game stays null in the result, so any null among related games fails the
            // comparison.
            slugs.add(game == null ? null : game.getSlug());
        }
        return slugs;
    }

    @SuppressWarnings("unchecked")
    private static List<Row> rows() throws Exception {
        // Rows sit behind the grid's private SoftReference.
        return ((SoftReference<List<Row>>) ReflectionHelpers.getField(YoobApplication.gamesGrid, "rowsList")).get();
    }
}
