/*
 * Callback for a tapped game, passed wrapped in a SoftReference.
 */
package com.soltavik.games.libraries.ui.grid.listener;

import com.soltavik.games.libraries.games.object.Game;

import java.lang.ref.SoftReference;

public interface OnGameClickListener {
    void onGameClick(SoftReference<Game> game);
}
