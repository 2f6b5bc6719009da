/*
 * Keeps the recently played game slugs as one comma-joined preference string and shows the
 * matching games in a horizontal RecyclerView. addGame moves a slug to the front, keeps it only
 * once and trims to ten entries before committing. refreshList reads the slugs back, resolves each
 * through the games manager and hides rlStars when none resolve. init must run first, since
 * refreshList does nothing until init creates the adapter.
 */
package com.soltavik.games.libraries.ui.gamesHistory;

import android.app.Activity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;

import com.soltavik.games.YoobApplication;
import com.soltavik.games.libraries.games.object.Game;
import com.soltavik.games.libraries.ui.UIConfig;
import com.soltavik.games.libraries.ui.grid.listener.OnGameClickListener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

/**
 * The strip of recently played games. Their slugs are kept in the preference, newest first.
 */
public class GamesHistoryUIManager {

    private static final String GAMES_HISTORY_KEY = "games_history";
    private static final String SEPARATOR = ",";
    private static final int MAX_GAMES = 10;

    private Activity activity;
    private RecyclerView recyclerView;
    private View rlStars;
    private OnGameClickListener onGameClickListener;
    private GamesHistoryAdapter adapter;

    public GamesHistoryUIManager(Activity activity, RecyclerView recyclerView, View rlStars,
                                 OnGameClickListener onGameClickListener) {
        this.activity = activity;
        this.recyclerView = recyclerView;
        this.rlStars = rlStars;
        this.onGameClickListener = onGameClickListener;
    }

    public void init() {
        UIConfig config = UIConfig.getInstance();
        // Thumbnails are half the regular grid image size; the list starts empty and refreshList
        // fills it.
        adapter = new GamesHistoryAdapter(activity, onGameClickListener, new ArrayList<>(),
                config.getRegularImageSize() / 2);
        recyclerView.setLayoutManager(new LinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL, false));
        recyclerView.addItemDecoration(new GamesHistoryDecoration(config.getColumnSpace() / 2));
        recyclerView.setAdapter(adapter);
        refreshList();
    }

    /**
     * Shows the played games that the games list still has; the holder is hidden while there are
     * none.
     */
    public void refreshList() {
        // Called before init, there is no adapter yet, so nothing happens.
        if (adapter == null) return;
        List<Game> games = new ArrayList<>();
        for (String slug : getSlugs()) {
            // A slug whose lookup yields null is skipped, so the list shown can be shorter than
            // the stored one.
            Game game = YoobApplication.gamesManager.getBySlug(slug).get();
            if (game != null) games.add(game);
        }
        adapter.setList(games);
        rlStars.setVisibility(games.isEmpty() ? View.GONE : View.VISIBLE);
    }

    /**
     * Records a played game at the head of the history, keeping the latest MAX_GAMES.
     */
    public static void addGame(Game game) {
        if (game == null || TextUtils.isEmpty(game.getSlug())) return;
        LinkedList<String> slugs = getSlugs();
        // Removing first keeps each slug once, so replaying a game moves it to the front. Example
        // with history a,b,c and game b: a,c, then b,a,c.
        slugs.remove(game.getSlug());
        slugs.addFirst(game.getSlug());
        while (slugs.size() > MAX_GAMES) slugs.removeLast();
        YoobApplication.preference.putString(GAMES_HISTORY_KEY, TextUtils.join(SEPARATOR, slugs));
        YoobApplication.preference.commit();
    }

    private static LinkedList<String> getSlugs() {
        String saved = YoobApplication.preference.getString(GAMES_HISTORY_KEY, "");
        LinkedList<String> slugs = new LinkedList<>();
        // An empty or missing preference gives an empty list rather than one empty slug.
        if (!TextUtils.isEmpty(saved)) slugs.addAll(Arrays.asList(saved.split(SEPARATOR)));
        return slugs;
    }
}
