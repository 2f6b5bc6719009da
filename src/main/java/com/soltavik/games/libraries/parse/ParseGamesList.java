/*
 * Holds one JSON string, and parseGames turns its games array into Game objects that replace the
 * games in YoobApplication.gamesManager.
 */
package com.soltavik.games.libraries.parse;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.soltavik.games.YoobApplication;
import com.soltavik.games.libraries.games.object.Game;
import com.soltavik.games.offline.OfflineGamesHelper;

import timber.log.Timber;

/**
 * Reads the games list JSON ({"games": [...]}) into YoobApplication.gamesManager. A list that
 * can't be read throws, and the games already held are kept.
 */
public class ParseGamesList {

    private static final String TAG = "Yoob_ParseGamesList";
    private static final String GAMES_KEY = "games";

    private String json;

    public ParseGamesList(String json) {
        this.json = json;
    }

    public void parseGames() {
        Gson gson = new Gson();
        Game[] games = gson.fromJson(gson.fromJson(json, JsonObject.class).get(GAMES_KEY), Game[].class);

        YoobApplication.gamesManager.resetGames();
        for (Game game : games) {
            // Orientation and the offline flag are set before addGame, whose second argument comes
            // from isGameAvailableOffline(true) on the same game.
            game.initOrientation();
            game.setExistOffline(OfflineGamesHelper.checkOfflineGame(game.getSlug()));
            YoobApplication.gamesManager.addGame(game, game.isGameAvailableOffline(true));
        }
        // Logs the count of entries read from the array, which can differ from the list's size if
        // addGame skips or merges entries.
        Timber.tag(TAG).i("parsed %d games", games.length);
    }
}
