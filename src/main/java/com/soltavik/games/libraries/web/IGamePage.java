package com.soltavik.games.libraries.web;

import android.support.annotation.Nullable;

/**
 * The page a game plays in.
 */
public interface IGamePage {

    void load(String url, @Nullable String content);

    void onHide();

    void onShow();

    void destroyDrawingCache();

    void onDestroy();
}
