package com.soltavik.games.libraries.ui.grid.object;

import com.soltavik.games.libraries.games.object.Game;

import java.util.ArrayList;
import java.util.List;

/**
 * One line of the games grid. A featured row opens with its featured game, on the left when
 * leftFeatured is set.
 */
public class Row {

    public List<Game> gamesList = new ArrayList<>();
    public boolean featured;
    public boolean leftFeatured;

    public Row(boolean featured, boolean leftFeatured) {
        this.featured = featured;
        this.leftFeatured = leftFeatured;
    }

    public Row(boolean featured) {
        this(featured, false);
    }
}
