/*
 * Launches the app through AppRun, lets it run one more second, then prints what the main screen
 * holds: each grid row's game titles with featured marks, the count of cells and of thumbnails
 * against placeholders, the dialog on top with its title, and the toasts. When the main screen
 * never opens it prints that and the toasts only.
 */
package com.soltavik.games;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.soltavik.games.activities.MainActivity;
import com.soltavik.games.libraries.games.object.Game;
import com.soltavik.games.libraries.ui.element.ShimmerLayout;
import com.soltavik.games.libraries.ui.grid.object.Row;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.lang.ref.SoftReference;
import java.util.List;

/**
 * The start command (README): runs the app as a phone's launcher would and prints the main screen. It is left out of
 * the default test run; stubs/portal/start-app.sh runs it with the JVM pointed at the portal stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {

    @Test
    public void launch() throws Exception {
        MainActivity activity = AppRun.launchToMain();
        if (activity == null) {
            System.out.println("The main screen did not open.");
            printToasts();
            return;
        }
        // One more second of looper time and real time lets thumbnails and dialogs started after
        // the launch appear.
        AppRun.runFor(1000);

        System.out.println("Main screen (" + activity.getClass().getSimpleName() + "), games grid in order:");
        printGrid();
        printDialog();
        printToasts();
    }

    @SuppressWarnings("unchecked")
    private static void printGrid() throws Exception {
        if (YoobApplication.gamesGrid == null) {
            System.out.println("  (no grid)");
            return;
        }
        // The grid keeps its rows behind a private SoftReference, read here by reflection.
        List<Row> rowsList = ((SoftReference<List<Row>>) ReflectionHelpers.getField(YoobApplication.gamesGrid, "rowsList")).get();
        ViewGroup layout = (ViewGroup) YoobApplication.gamesGrid.getLayout();
        for (Row row : rowsList) {
            StringBuilder line = new StringBuilder(row.featured ? "  featured row: " : "  row: ");
            for (Game game : row.gamesList) {
                line.append(game.getTitle()).append(game.isFeatured() ? " (featured)" : "").append(", ");
            }
            // Drops the trailing comma and space left after the last title.
            System.out.println(line.substring(0, line.length() - 2));
        }
        int thumbnails = 0;
        for (int i = 0; i < layout.getChildCount(); i++) {
            // Each ShimmerLayout child counts as a shown thumbnail; every other child is counted
            // as a placeholder.
            thumbnails += layout.getChildAt(i) instanceof ShimmerLayout ? 1 : 0;
        }
        System.out.println("  cells: " + layout.getChildCount() + ", thumbnails shown: " + thumbnails
                + ", placeholders: " + (layout.getChildCount() - thumbnails));
    }

    private static void printDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The latest dialog may already be dismissed, so only one still showing is printed.
        if (dialog == null || !dialog.isShowing()) {
            System.out.println("Dialog on top: none");
            return;
        }
        View decor = dialog.getWindow().getDecorView();
        // AppCompat alert dialogs keep their title under appcompat's alertTitle id; other dialogs
        // are tried under the app's own title id.
        TextView title = decor.findViewById(android.support.v7.appcompat.R.id.alertTitle);
        if (title == null) {
            title = decor.findViewById(R.id.title);
        }
        System.out.println("Dialog on top: " + dialog.getClass().getName()
                + (title != null ? " \"" + title.getText() + "\"" : ""));
    }

    private static void printToasts() {
        // ShadowToast counts every toast made in this run.
        int shown = ShadowToast.shownToastCount();
        System.out.println(shown == 0 ? "Toasts: none"
                : "Toasts shown: " + shown + ", the latest: \"" + ShadowToast.getTextOfLatestToast() + "\"");
    }
}
