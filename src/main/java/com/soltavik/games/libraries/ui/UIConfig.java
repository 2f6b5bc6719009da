package com.soltavik.games.libraries.ui;

import com.soltavik.games.YoobApplication;

/**
 * Singleton, serves all class for creating the basic UI & set some huge UI configurations
 */
public class UIConfig {

    // -------------------- Fields --------------------\\

    private static UIConfig ourInstance = new UIConfig();

    public static final int GRID_COLUMN_SIZE = 1;
    public static final int GRID_FEATURED_SIZE = 2;
    public static final float GRID_MARGINS = (float) 0.025;
    public static final float GRID_MAX_COLUMNS_SPACE = (float) 0.1;
    public static final float OFFLINE_COLUMN_ALPHA = 0.5f;
    public static final float ONLINE_COLUMN_ALPHA = 1.0f;

    // Return the instance of our singleton
    public static UIConfig getInstance() {
        return ourInstance;
    }

    // The grid takes the screen width minus the margins, the other members describe how we pick up our UI
    private int gridWidth = (int) (YoobApplication.screenWidthPx - (YoobApplication.screenWidthPx * 0.05f));
    /**
     * Must stay declared after gridWidth. Instance fields initialize in declaration order, and
     * howManyColumnsInRow reads gridWidth, which would still be 0 if this moved above it. The
     * result is never below 4, because only the branch for 5 or more subtracts one.
     */
    private int columnsInRow = howManyColumnsInRow();
    private int gridLeftMargin;
    private int columnSpace;
    private int regularImageSize;
    private int featuredImageSize;

    // -------------------- Private Functions --------------------\\

    private UIConfig() {
        // Calculate some of how we want our UI to be based on current screen size and resolution
        gridLeftMargin = (YoobApplication.screenWidthPx - gridWidth) / 2;
        // columnsInRow is at least 4, so the divisor is at least 3. Example: a 1080px screen gives
        // gridWidth 1026 and, with ppiRatio under 2.3, 5 columns, so (int)(1026 * 0.1 / 4) = 25.
        columnSpace = (int)(gridWidth * GRID_MAX_COLUMNS_SPACE / (columnsInRow - 1));
        // Same example: (1026 - 25*4) / 5 = 185. Integer division can leave a few pixels of the
        // grid unused.
        regularImageSize = ( gridWidth - (columnSpace * (columnsInRow - 1)) ) / columnsInRow;
        // A featured tile spans two columns plus the gap between them: 185*2 + 25 = 395.
        featuredImageSize = regularImageSize * GRID_FEATURED_SIZE + columnSpace;
    }

    // Find out how many columns should be in our games row, we go up in resolution if our user have a tablet
    private int howManyColumnsInRow() {
        int howManyUiColumns = 4;

        // Tiers by grid width before the ppi adjustment: up to 800 keeps 4 columns, 801–1080 gives
        // 5, up to 1600 gives 6, and wider gives 7.
        if (gridWidth > 480) {
            if (gridWidth > 800)
                if (gridWidth <= 1080)
                    howManyUiColumns++;
                else if (gridWidth <= 1600)
                    howManyUiColumns+=2;
                else
                    howManyUiColumns+=3;
        }

        // Now we adjust the number of columns according to the ppi ratio
        if (howManyUiColumns >= 5 && YoobApplication.ppiRatio >= 4)
            howManyUiColumns+=2;
        else if (howManyUiColumns >= 5 && YoobApplication.ppiRatio >= 2.3)
            howManyUiColumns-=1;

        return  howManyUiColumns;
    }

    // -------------------- Getters Functions --------------------\\

    public int getColumnsInRow() {
        return columnsInRow;
    }

    public int getGridWidth() {
        return gridWidth;
    }

    public int getColumnSpace() {
        return columnSpace;
    }

    public int getRegularImageSize() {
        return regularImageSize;
    }

    public int getFeaturedImageSize() {
        return featuredImageSize;
    }

    public int getGridLeftMargin() {
        return gridLeftMargin;
    }

}
