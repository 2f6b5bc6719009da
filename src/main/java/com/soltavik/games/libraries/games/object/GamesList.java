package com.soltavik.games.libraries.games.object;

import java.util.ArrayList;
import java.util.List;

/**
 * Games in the order they were added. With separateFeatured, featured games go to their own list;
 * without it (the local list) every game is a regular one.
 */
public class GamesList {

    private boolean separateFeatured;
    private List<Game> gamesList = new ArrayList<>();
    private List<Game> featuredList = new ArrayList<>();

    public GamesList(boolean separateFeatured) {
        this.separateFeatured = separateFeatured;
    }

    public void addGame(Game game) {
        if (separateFeatured && game.isFeatured()) {
            featuredList.add(game);
        } else {
            gamesList.add(game);
        }
    }

    public void clear() {
        gamesList.clear();
        featuredList.clear();
    }

    public int getListSize() {
        return gamesList.size() + featuredList.size();
    }

    public List<Game> getGamesList() {
        return gamesList;
    }

    public List<Game> getFeaturedList() {
        return featuredList;
    }
}
