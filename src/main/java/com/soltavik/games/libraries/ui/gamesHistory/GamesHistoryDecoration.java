package com.soltavik.games.libraries.ui.gamesHistory;

import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

public class GamesHistoryDecoration extends RecyclerView.ItemDecoration{

    private int space;

    /**
     * Constructor
     * @param space
     */
    public GamesHistoryDecoration(int space) {
        this.space = space;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view,
                               RecyclerView parent, RecyclerView.State state) {

        // The right offset doubles as the gap to the next item. With space 8, both ends and every
        // gap are 8 pixels.
        outRect.right = space;
        outRect.bottom = space;
        outRect.top = space;

        // Add left margin only for the first item to avoid double space between items
        if(parent.getChildAdapterPosition(view) == 0) {

            outRect.left = space;
        }
    }
}
