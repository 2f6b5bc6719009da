/*
 * Holds the loaded game catalogue in three collections: a map from slug to Game, an online list of
 * every added game, and a local list of games playable offline. addGame fills all three and
 * resetGames empties them. updateLocalVersions rebuilds the local list from the map using each
 * game's stored offline flags. Lookups go by slug through the map, or by numeric id through a scan
 * of the map.
 */
package com.soltavik.games.libraries.games;

import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;

import com.soltavik.games.activities.GameActivity;
import com.soltavik.games.libraries.games.object.Game;
import com.soltavik.games.libraries.games.object.GamesList;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GamesManager {

    private Map<String, Game> gamesMap = new HashMap<>();

    private GamesList onlineGamesList = new GamesList(true);
    private GamesList localGamesList = new GamesList(false);

    public SoftReference<Game> getBySlug(@NonNull String slug) {
        // An unknown slug gives a reference holding null rather than null itself, so callers must
        // test get().
        return new SoftReference<>(gamesMap.get(slug));
    }

    public static Intent getGameIntent(@NonNull Context context, @NonNull SoftReference<Game> game) {
        Intent intent = new Intent(context, GameActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        return intent;
    }

    public void updateLocalVersions() {
        if(gamesMap == null) return;
        localGamesList.clear();
        for (Map.Entry<String, Game> game : gamesMap.entrySet()) {
            try {
                Game g = game.getValue();
                // Passing false skips the storage check, so only flags already set on each Game
                // count. An exception from one game is printed and the remaining games are still
                // checked.
                if (g.isGameAvailableOffline(false))
                    localGamesList.addGame(g);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public GamesList getLocalGamesList() {
        return localGamesList;
    }

    public GamesList getOnlineGamesList() {
        return onlineGamesList;
    }

    public void addGame(Game g, boolean inLocal) {
        gamesMap.put(g.getSlug(), g);
        onlineGamesList.addGame(g);
        if (inLocal) {
            localGamesList.addGame(g);
        }
    }

    public void resetGames(){
        gamesMap.clear();
        onlineGamesList.clear();
        localGamesList.clear();
    }

    public List<Game> getAllGamesList() {
        // Returns a fresh copy that callers may change. Its order follows the HashMap, not the
        // order games were added.
        return new ArrayList<>(gamesMap.values());
    }


    public List<Game> getGamesByIds(List<Long> gameIds) {
        List<Game> relatedGamesList = new ArrayList<>();
        if (gamesMap == null) {
            return relatedGamesList;
        }
        // Output follows the order of gameIds, ids with no match are skipped, and each id scans
        // the whole map.
        for (Long id : gameIds) {
            for (Map.Entry<String, Game> game : gamesMap.entrySet()) {
                Game g = game.getValue();
                if (g.getGameId() == id) {
                    relatedGamesList.add(g);
                    break;
                }
            }
        }


        return relatedGamesList;
    }
}
