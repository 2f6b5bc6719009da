/*
 * Tests SortGames, which splits a games list into Row objects, and GamesGrid, which places those
 * rows as cells in a GridLayout. The rows helper renders each Row as text, prefixed "L:" or "R:"
 * for a featured row on the left or the right. The cells test reads each placeholder's row,
 * column, span and left margin back from its layout params.
 */
package com.soltavik.games.libraries.games;

import android.app.Activity;
import android.widget.GridLayout;
import android.widget.ImageView;

import com.soltavik.games.AppRun;
import com.soltavik.games.MainScreenTest;
import com.soltavik.games.libraries.games.object.Game;
import com.soltavik.games.libraries.games.object.GamesList;
import com.soltavik.games.libraries.ui.UIConfig;
import com.soltavik.games.libraries.ui.grid.GamesGrid;
import com.soltavik.games.libraries.ui.grid.object.Row;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class SortGamesTest {

    // Featured rows alternate sides and take featuredSize*(columns-featuredSize) games; the rest fill plain rows.
    @Test
    public void rows() {
        // Three featured and nine regular games, 4 columns, featured size 2. Each featured row
        // holds 2*(4-2)=4 regular games, giving F0+g0..g3, F1+g4..g7 and F2+g8, alternating with
        // left first. Sort returns 6 grid rows, each featured row counting as 2.
        SortGames sort = new SortGames(games(3, 9), 4, 2, true);
        assertEquals(6, sort.sort());
        assertEquals("[L: F0 g0 g1 g2 g3, R: F1 g4 g5 g6 g7, L: F2 g8]", rows(sort));

        // With 5 columns a featured row holds 2*3=6 games, and false puts it on the right. The 7
        // games left over fill rows of 5 and 2, for 2+1+1=4 grid rows.
        sort = new SortGames(games(1, 13), 5, 2, false);
        assertEquals(4, sort.sort());
        assertEquals("[R: F0 g0 g1 g2 g3 g4 g5, g6 g7 g8 g9 g10, g11 g12]", rows(sort));
    }

    // A featured cell spans 2x2 at column 0 or columns-2 (with its margins); regular cells fill the rest.
    @Test
    public void cells() throws Exception {
        MainScreenTest.resetConfig();
        UIConfig config = UIConfig.getInstance();
        int s = config.getColumnSpace();
        GamesList list = games(2, 14);
        List<Game> regular = list.getGamesList();
        LinkedList<Row> rows = new LinkedList<>();
        // Rows are built by hand: two featured rows of six regular games each, left then right,
        // and a plain row with the last two.
        rows.add(row(true, true, list.getFeaturedList().get(0), regular.subList(0, 6)));
        rows.add(row(true, false, list.getFeaturedList().get(1), regular.subList(6, 12)));
        rows.add(row(false, false, null, regular.subList(12, 14)));
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        GamesGrid grid = new GamesGrid(activity, new SoftReference<>(rows), 5);
        grid.buildLayout();
        AppRun.runFor(1000);

        // Each entry reads title, row, column, span and left margin, with "s" for the column
        // space. F0 on the left spans rows 0-1 at column 0, and its games fill columns 2-4. F1 on
        // the right sits at column 5-2=3, and its games fill columns 0-2. Cells in column 0 have
        // no margin.
        String expected = "F0 0 0 2 0, g0 0 2 1 s, g1 0 3 1 s, g2 0 4 1 s, g3 1 2 1 s, g4 1 3 1 s, g5 1 4 1 s, "
                + "F1 2 3 2 s, g6 2 0 1 0, g7 2 1 1 s, g8 2 2 1 s, g9 3 0 1 0, g10 3 1 1 s, g11 3 2 1 s, "
                + "g12 4 0 1 0, g13 4 1 1 s";
        // Sixteen children: the 2 featured and the 14 regular games.
        assertEquals(16, ((GridLayout) grid.getLayout()).getChildCount());
        Map<String, String> cells = new HashMap<>();
        for (Map.Entry<Game, ImageView> c : MainScreenTest.placeholders(grid).entrySet()) {
            GridLayout.LayoutParams lp = (GridLayout.LayoutParams) c.getValue().getLayoutParams();
            int[] r = MainScreenTest.specAt(lp.rowSpec);
            int[] col = MainScreenTest.specAt(lp.columnSpec);
            assertEquals(r[1], col[1]);
            assertEquals(r[1] == 2 ? config.getFeaturedImageSize() : config.getRegularImageSize(), lp.width);
            String title = c.getKey().getTitle();
            cells.put(title, title + " " + r[0] + " " + col[0] + " " + r[1] + " " + (lp.leftMargin == s ? "s" : lp.leftMargin));
        }
        List<String> actual = new ArrayList<>();
        // Looks cells up in the expected order, so map order doesn't matter and a missing cell
        // shows as null.
        for (String e : expected.split(", ")) actual.add(cells.get(e.split(" ")[0]));
        assertEquals(expected, String.join(", ", actual));
    }

    private static GamesList games(int featured, int regular) {
        GamesList list = new GamesList(true);
        for (int i = 0; i < featured + regular; i++) {
            Game game = new Game();
            game.setFeatured(i < featured);
            game.setTitle(i < featured ? "F" + i : "g" + (i - featured));
            game.setSlug(game.getTitle());
            list.addGame(game);
        }
        return list;
    }

    private static Row row(boolean featured, boolean left, Game first, List<Game> games) {
        Row row = new Row(featured, left);
        if (first != null) row.gamesList.add(first);
        row.gamesList.addAll(games);
        return row;
    }

    private static String rows(SortGames sort) {
        List<String> out = new ArrayList<>();
        for (Object o : sort.rowsList) {
            Row row = (Row) o;
            StringBuilder b = new StringBuilder(row.featured ? (row.leftFeatured ? "L:" : "R:") : "");
            // Adds a space only after earlier text, so a plain row has no leading space.
            for (Game game : row.gamesList) b.append(b.length() > 0 ? " " : "").append(game.getTitle());
            out.add(b.toString());
        }
        return out.toString();
    }

}
