package com.soltavik.games.libraries.parse;

import android.support.annotation.NonNull;

import com.soltavik.games.YoobApplication;
import com.soltavik.games.libraries.games.object.Game;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ParseRelatedGames {

    /** We need this (doesn't count the end game) minimum of related games. */
    private static final int MINIMUM_RELATED_GAMES = 5;
    /** The key to get related game slug. */
    private static final String RELATED_SLUG_KEY = "slug";
    /** static fall back games MUST BE > MINIMUM_RELATED_GAMES */
    private static final String FALLBACK_SLUGS[] = {
            "zombies-td", "my-dolphin-show-5", "cut-the-rope", "super-sprint-karts", "juicy-dash", "jelly-collapse", "frizzle-fraz-6",};
    /** Actual fall back slugs size. */
    private static final int TOTAL_FALLBACK_SLUGS = FALLBACK_SLUGS.length;

    /**
     * Parse the list of related games from cdn json api. If not have required, fill with default out.
     *
     * @param currentGameSlug current game slug
     * @param jsonArray       list of Objects witch have the game similar to this one
     * @return list off games
     */
    public static List<Game> parse(String currentGameSlug, @NonNull JSONArray jsonArray) {
        List<Game> relatedGames = new ArrayList<>();
        // control
        List<String> relatedSlugs = new ArrayList<>();
        // add games from json api
        int totalGames = jsonArray == null ? 0 : jsonArray.length();
        JSONObject jsonObject;
        SoftReference<Game> related = null;
        for (int i = 0; i < totalGames; i++) {
            try {
                jsonObject = (JSONObject) jsonArray.get(i);
                String newSlug = jsonObject.getString(RELATED_SLUG_KEY);
                // add only if not current
                if (!newSlug.equals(currentGameSlug)) {
                    related = YoobApplication.gamesManager.getBySlug(newSlug);
                    if (related.get() != null && !relatedGames.contains(related.get())) {
                        relatedGames.add(related.get());
                        relatedSlugs.add(newSlug);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        int totalGamesAtList = relatedGames.size();
        // doest have enough related games
        for (int i = totalGamesAtList; i < MINIMUM_RELATED_GAMES; i++) {
            // select a fall back
            for (int f = 0; f < TOTAL_FALLBACK_SLUGS; f++) {
                // avoid current game & already selected games
                if (!currentGameSlug.equals(FALLBACK_SLUGS[f]) && !relatedSlugs.contains(FALLBACK_SLUGS[f])) {
                    // add the first fall back game not yet in the list
                    related = YoobApplication.gamesManager.getBySlug(FALLBACK_SLUGS[f]);
                    if (related.get() != null && !relatedGames.contains(related.get())) {
                        relatedGames.add(related.get());
                        relatedSlugs.add(FALLBACK_SLUGS[f]);
                        break;
                    }
                }
            }
            // if break by no found (shouldn't happens)
            if (related == null) {
                return relatedGames;
            }
        }
        return relatedGames;
    }
}
