/*
 * Lays out a GamesList as grid rows. sort first gives each featured game its own row padded with
 * regular games. It then splits the remaining regular games into plain rows of columnsInRow. The
 * rows go into rowsList, and the height in grid rows is returned and kept for getTotalRows.
 */
package com.soltavik.games.libraries.games;

import com.soltavik.games.libraries.games.object.GamesList;
import com.soltavik.games.libraries.ui.grid.object.Row;

import java.util.LinkedList;

public class SortGames {

    private GamesList gamesList;
    private int columnsInRow;
    private int featuredSize;
    public LinkedList rowsList;
    private int totalRows;
    private boolean leftLine;

    public SortGames(GamesList gamesList, int columnsInRow, int featuredRowSize, boolean leftLine) {
        this.gamesList = gamesList;
        this.columnsInRow = columnsInRow;
        this.featuredSize = featuredRowSize;
        this.leftLine = leftLine;
    }

    public int sort() {
        totalRows = 0;
        rowsList = new LinkedList();
        // This local shadows the field: here it counts featured games, while this.featuredSize is
        // how many grid rows a featured row spans.
        int featuredSize = this.gamesList.getFeaturedList().size();
        int gamesListSize = this.gamesList.getGamesList().size();
        int count_ = 0;
        for (int featuredIndex = 0; featuredIndex < featuredSize; ++featuredIndex) {
            try {
                Row row = new Row(true, this.leftLine);
                row.gamesList.add(this.gamesList.getFeaturedList().get(featuredIndex));
                // A featured row takes featuredSize*(columnsInRow-featuredSize) regular games, so
                // 4 columns with span 2 gives 4. count_ carries over, so later rows continue where
                // this one stopped.
                for (int maxImg = 0; maxImg < this.featuredSize * (this.columnsInRow - this.featuredSize) && maxImg < gamesListSize; ++maxImg) {
                    try {
                        row.gamesList.add(this.gamesList.getGamesList().get(count_));
                        ++count_;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                rowsList.add(row);
                totalRows += this.featuredSize;
                // The field itself flips, so featured tiles alternate sides, and a later sort call
                // starts from wherever this one left it.
                this.leftLine = !this.leftLine;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Example: 1 featured game, span 2, 4 columns and 10 regular games. The featured row takes
        // 4 games and adds 2 to the height. The other 6 form rows of 4 and 2, so sort returns 4.
        for (int normalIndex = count_; normalIndex < gamesListSize; normalIndex += this.columnsInRow) {
            Row row = new Row(false);
            for (int list = normalIndex; list < (normalIndex + this.columnsInRow) && list < gamesListSize; ++list) {
                try {
                    row.gamesList.add(this.gamesList.getGamesList().get(list));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            if (row.gamesList.size() > 0) {
                rowsList.add(row);
                ++totalRows;
            }
        }
        return totalRows;
    }

    public int getTotalRows() {
        return totalRows;
    }
}
