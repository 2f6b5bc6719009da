/*
 * Robolectric tests that run MainActivity through a launch and check the game grid, the launch
 * prompts and how the screen reacts to connectivity broadcasts. The tests share static state:
 * YoobApplication's grid fields, UIConfig's singleton and InAppBillingHelper's premium flag. reset
 * clears that state around each test. Helpers read private fields of GridLayout.Spec and GamesGrid
 * by reflection. offline swaps the shadowed active network and sends the connectivity broadcast.
 * open builds a fresh activity for a given launch count and returns the one dialog it shows. Time
 * passes only through AppRun.runFor.
 */
package com.soltavik.games;

import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.github.aakira.expandablelayout.ExpandableRelativeLayout;
import com.soltavik.games.activities.GameActivity;
import com.soltavik.games.activities.MainActivity;
import com.soltavik.games.libraries.ads.AdsManagement;
import com.soltavik.games.libraries.games.object.Game;
import com.soltavik.games.libraries.inAppBilling.InAppBillingHelper;
import com.soltavik.games.libraries.ui.UIConfig;
import com.soltavik.games.libraries.ui.dialog.PremiumDialog;
import com.soltavik.games.libraries.ui.element.ShimmerLayout;
import com.soltavik.games.libraries.ui.gamesHistory.GamesHistoryUIManager;
import com.soltavik.games.libraries.ui.grid.GamesGrid;
import com.soltavik.games.receiver.NetworkStateReceiver;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    private Application app;
    private ConnectivityManager cm;
    /**
     * The active NetworkInfo captured at reset; offline(false) puts this same object back as the
     * active network.
     */
    private NetworkInfo network;

    @Before
    @After
    public void reset() throws Exception {
        app = RuntimeEnvironment.getApplication();
        cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        network = cm.getActiveNetworkInfo();
        resetConfig();
        // The premium flag starts false, so launchPrompts can switch it on itself and see the
        // premium prompt disappear.
        ReflectionHelpers.setStaticField(InAppBillingHelper.class, "premium", false);
        // The grid and its container are held statically on YoobApplication, so they are nulled to
        // keep a previous activity's views from reaching this test.
        YoobApplication.gamesGrid = null;
        YoobApplication.gridContainer = null;
        YoobApplication.gameActivityListener = null;
    }

    // The main screen's job after a launch: grid, thumbnails, clicks, history, offline, back.
    @Test
    public void mainScreenAfterLaunch() throws Exception {
        // MainActivity is built from the intent AppRun.launchSplash returns for the package's
        // launch intent, not from a bare intent.
        Intent main = AppRun.launchSplash(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        ActivityController<MainActivity> ctl = Robolectric.buildActivity(MainActivity.class, main).setup();
        MainActivity a = ctl.get();
        AppRun.runFor(2000);
        ViewGroup container = a.findViewById(R.id.grid_container);
        GridLayout grid = (GridLayout) container.getChildAt(0);
        // The grid holds one child per game in gamesManager's full list.
        assertEquals(YoobApplication.gamesManager.getAllGamesList().size(), grid.getChildCount());
        for (Map.Entry<Game, ImageView> e : placeholders(YoobApplication.gamesGrid).entrySet()) {
            GridLayout.LayoutParams lp = (GridLayout.LayoutParams) e.getValue().getLayoutParams();
            // Index 1 of specAt is the row span: a featured game's placeholder covers two rows and
            // every other game's covers one.
            assertEquals(e.getKey().isFeatured() ? 2 : 1, specAt(lp.rowSpec)[1]);
        }
        // No thumbnail is cached yet, so no cell is a ShimmerLayout.
        assertEquals(0, shimmers(grid));
        // The stars row stays GONE while the history is empty; after addGame below it becomes
        // VISIBLE.
        assertEquals(View.GONE, a.findViewById(R.id.rl_stars).getVisibility());

        // A thumbnail comes for one game; a connectivity broadcast rebuilds the grid with it.
        Game game = YoobApplication.gamesManager.getBySlug("my-dolphin-show-5").get();
        int size = UIConfig.getInstance().getRegularImageSize();
        Bitmap thumb = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        // Thumbnails are looked up under slug + "_" + size, at full and at half the regular size.
        // For example, a size of 200 gives the keys my-dolphin-show-5_200 and
        // my-dolphin-show-5_100.
        YoobApplication.cacheManagement.bitmapsCache.put(game.getSlug() + "_" + size, thumb);
        YoobApplication.cacheManagement.bitmapsCache.put(game.getSlug() + "_" + size / 2, thumb);
        // The connectivity broadcast makes the screen rebuild its grid, which now finds the cached
        // bitmaps.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        AppRun.runFor(2500);
        GridLayout rebuilt = (GridLayout) container.getChildAt(0);
        // The rebuild replaces the GridLayout with a new instance rather than updating the old
        // one.
        assertNotSame(grid, rebuilt);
        assertEquals(12, rebuilt.getChildCount());
        // Only the cell whose game has a cached thumbnail becomes a ShimmerLayout.
        assertEquals(1, shimmers(rebuilt));
        // The started-activity queue is emptied first, so the intent read below is the one the
        // click started.
        shadowOf(app).clearNextStartedActivities();
        ShimmerLayout cell = null;
        // The loop keeps the last ShimmerLayout it finds; with exactly one shimmer, that is the
        // dolphin game's cell.
        for (int i = 0; i < rebuilt.getChildCount(); i++) {
            if (rebuilt.getChildAt(i) instanceof ShimmerLayout) cell = (ShimmerLayout) rebuilt.getChildAt(i);
        }
        cell.performClick();
        // updateColumnAlpha(slug, false) dims the cell's first child to 0.5, and true brings it
        // back to 1.
        YoobApplication.gamesGrid.updateColumnAlpha(game.getSlug(), false);
        assertEquals(0.5f, cell.getChildAt(0).getAlpha(), 0);
        YoobApplication.gamesGrid.updateColumnAlpha(game.getSlug(), true);
        assertEquals(1f, cell.getChildAt(0).getAlpha(), 0);
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(GameActivity.class.getName(), started.getComponent().getClassName());
        // The click also records the very same Game object as currentGame.
        assertSame(game, YoobApplication.currentGame.get());

        // The played game shows in the history strip when the screen comes back.
        GamesHistoryUIManager.addGame(game);
        // The pause and resume cycle makes the screen read the history again.
        ctl.pause().resume();
        AppRun.runFor(500);
        RecyclerView history = a.findViewById(R.id.games_history_rv);
        assertEquals(View.VISIBLE, a.findViewById(R.id.rl_stars).getVisibility());
        assertEquals(1, history.getAdapter().getItemCount());
        // After a pause and resume there is still exactly one NetworkStateReceiver, so resuming
        // does not register a second one.
        long receivers = shadowOf(app).getRegisteredReceivers().stream()
                .filter(w -> w.broadcastReceiver instanceof NetworkStateReceiver).count();
        assertEquals(1, receivers);

        // A game whose thumbnail can't be had is played next: the row that showed the first game now shows
        // nothing of it, and a tap on it opens nothing.
        GamesHistoryUIManager.addGame(YoobApplication.gamesManager.getBySlug("zombies-td").get());
        ctl.pause().resume();
        AppRun.runFor(500);
        // Position 0 is expected to show no drawable, and clicking it must start nothing.
        ImageView row = (ImageView) history.findViewHolderForAdapterPosition(0).itemView;
        assertNull(row.getDrawable());
        row.performClick();
        assertNull(shadowOf(app).getNextStartedActivity());

        // Offline: toast and panel; the game without an offline copy gives the toast.
        offline(true);
        AppRun.runFor(2000);
        ExpandableRelativeLayout panel = a.findViewById(R.id.erlOfflineMode);
        assertTrue(panel.isExpanded());
        assertEquals(a.getString(R.string.no_internet_connection), ShadowToast.getTextOfLatestToast());
        int toasts = ShadowToast.shownToastCount();
        // While offline, clicking history position 1 adds exactly one toast and starts no
        // activity.
        history.findViewHolderForAdapterPosition(1).itemView.performClick();
        assertEquals(toasts + 1, ShadowToast.shownToastCount());
        assertNull(shadowOf(app).getNextStartedActivity());
        offline(false);
        AppRun.runFor(2000);
        assertFalse(panel.isExpanded());

        // Back asks; Cancel keeps the screen, OK closes it.
        a.onBackPressed();
        // The negative button is Cancel, so the activity must not be finishing afterwards.
        click(ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_NEGATIVE);
        assertFalse(a.isFinishing());
        a.onBackPressed();
        click(ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
        assertTrue(a.isFinishing());
    }

    // One launch prompt, by priority: offline block, rate-us, premium every 2nd launch, consent.
    @Test
    public void launchPrompts() throws Exception {
        // With 5 recorded launches the prompt is the "Rate us" alert.
        Dialog d = open(5);
        assertEquals("Rate us", title(d));
        // The launch raises startup_counter by one, from 5 to 6.
        assertEquals(6, YoobApplication.preference.getInt("startup_counter", 0));
        assertTrue(open(3) instanceof PremiumDialog);
        // With premium on, the launch count that showed the PremiumDialog now shows no prompt.
        ReflectionHelpers.setStaticField(InAppBillingHelper.class, "premium", true);
        assertNull(open(3));
        boolean[] consent = {false};
        // This subclass always reports that consent is needed and records the call to
        // showConsentDialog instead of showing anything.
        YoobApplication.adsManagement = new AdsManagement(app, () -> false) {
            @Override
            public boolean needShowConsent() {
                return true;
            }

            @Override
            public void showConsentDialog(android.support.v4.app.FragmentActivity act, boolean u, boolean s) {
                consent[0] = true;
            }
        };
        // Launch 0 with premium on shows no dialog, yet the consent hook still runs.
        assertNull(open(0));
        assertTrue(consent[0]);

        // Offline with nothing playable: the block wins, and OK asks again until a game is playable.
        offline(true);
        consent[0] = false;
        d = open(5);
        // Offline with no playable game, the offline block takes priority and consent is not
        // requested.
        assertEquals(app.getString(R.string.title_offline_dialog), title(d));
        assertFalse(consent[0]);
        // Pressing OK while nothing is playable shows a new dialog instead of letting the user
        // through.
        click(d, DialogInterface.BUTTON_POSITIVE);
        Dialog again = ShadowDialog.getLatestDialog();
        assertNotSame(d, again);
        assertTrue(again.isShowing());
        // The game is added as local and marked both downloadable and stored offline, so it counts
        // as playable.
        Game game = game("offline", true);
        game.setDownloadable(true);
        game.setExistOffline(true);
        click(again, DialogInterface.BUTTON_POSITIVE);
        // With a playable game, OK shows no further dialog, so the latest dialog is still the
        // previous one.
        assertSame(again, ShadowDialog.getLatestDialog());
    }

    // Network changes after 1500 ms: a state that flipped back is ignored; reconnecting drops the block.
    @Test
    public void networkChanges() throws Exception {
        // game passes its flag to addGame, so "local" goes in with true and "online" with false.
        game("local", true);
        game("online", false);
        offline(true);
        // The activity is created while offline, so the offline block dialog appears at once.
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        Dialog block = ShadowDialog.getLatestDialog();
        ExpandableRelativeLayout panel = a.findViewById(R.id.erlOfflineMode);
        AppRun.runFor(2000);
        assertTrue(block.isShowing());
        assertTrue(panel.isExpanded());

        offline(false);
        AppRun.runFor(2000);
        assertFalse(block.isShowing());
        assertFalse(panel.isExpanded());
        // Back online, the grid shows both games.
        assertEquals(2, ((ViewGroup) YoobApplication.gamesGrid.getLayout()).getChildCount());
        // Coming back online posts no toast.
        assertEquals(0, ShadowToast.shownToastCount());

        // Offline for 500 ms and then online again is under the 1500 ms window, so the change is
        // dropped: no toast, and the panel stays collapsed.
        offline(true);
        AppRun.runFor(500);
        offline(false);
        AppRun.runFor(2000);
        assertEquals(0, ShadowToast.shownToastCount());
        assertFalse(panel.isExpanded());

        offline(true);
        AppRun.runFor(2000);
        assertEquals(1, ShadowToast.shownToastCount());
        assertTrue(panel.isExpanded());
        // Offline for 2000 ms leaves one grid cell, the game added as local.
        assertEquals(1, ((ViewGroup) ((ViewGroup) a.findViewById(R.id.grid_container)).getChildAt(0)).getChildCount());
    }

    /** Rebuilds UIConfig's singleton for the test screen, as after the splash's updateDimensions. */
    public static void resetConfig() throws Exception {
        DisplayMetrics m = RuntimeEnvironment.getApplication().getResources().getDisplayMetrics();
        YoobApplication.screenWidthPx = m.widthPixels;
        YoobApplication.ppiRatio = m.density;
        Constructor<UIConfig> c = UIConfig.class.getDeclaredConstructor();
        c.setAccessible(true);
        ReflectionHelpers.setStaticField(UIConfig.class, "ourInstance", c.newInstance());
    }

    /** {start, span} of a GridLayout.Spec (kept in a hidden Interval). */
    public static int[] specAt(GridLayout.Spec spec) throws Exception {
        Field f = GridLayout.Spec.class.getDeclaredField("span");
        f.setAccessible(true);
        Object interval = f.get(spec);
        Field min = interval.getClass().getField("min");
        Field max = interval.getClass().getField("max");
        min.setAccessible(true);
        max.setAccessible(true);
        return new int[]{min.getInt(interval), max.getInt(interval) - min.getInt(interval)};
    }

    /** The grid's placeholder of each game. */
    @SuppressWarnings("unchecked")
    public static Map<Game, ImageView> placeholders(GamesGrid grid) throws Exception {
        Field f = GamesGrid.class.getDeclaredField("placeholderMap");
        f.setAccessible(true);
        return (Map<Game, ImageView>) f.get(grid);
    }

    /**
     * Only direct children of the grid are counted.
     */
    private static int shimmers(ViewGroup grid) {
        int n = 0;
        for (int i = 0; i < grid.getChildCount(); i++) n += grid.getChildAt(i) instanceof ShimmerLayout ? 1 : 0;
        return n;
    }

    /**
     * ShadowDialog.reset clears earlier dialogs, so only dialogs from this launch are counted.
     * More than one dialog fails the test, and none gives null.
     */
    private Dialog open(int launches) {
        AppRun.setLaunches(launches);
        ShadowDialog.reset();
        Robolectric.buildActivity(MainActivity.class).setup();
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        assertTrue(shown.size() <= 1);
        return shown.isEmpty() ? null : shown.get(0);
    }

    private void offline(boolean off) {
        // A null active network means offline; off false puts back the NetworkInfo captured in
        // reset.
        shadowOf(cm).setActiveNetworkInfo(off ? null : network);
        YoobApplication.isOnline();
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    private static Game game(String slug, boolean local) {
        Game game = new Game();
        game.setSlug(slug);
        YoobApplication.gamesManager.addGame(game, local);
        return game;
    }

    /**
     * Reads the appcompat alert title view and gives null for a dialog that has none.
     */
    private static String title(Dialog d) {
        TextView t = d.findViewById(android.support.v7.appcompat.R.id.alertTitle);
        return t == null ? null : t.getText().toString();
    }

    /**
     * This only works for support AlertDialogs; after the click it waits 100 ms through
     * AppRun.runFor.
     */
    private static void click(Dialog d, int which) throws InterruptedException {
        ((AlertDialog) d).getButton(which).performClick();
        AppRun.runFor(100);
    }

}
