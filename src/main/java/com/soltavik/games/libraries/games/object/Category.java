/*
 * Groups games under a numbered, titled category and splits them into featured and non-featured
 * lists as they are added.
 */
package com.soltavik.games.libraries.games.object;

import java.util.ArrayList;
import java.util.List;

public class Category {

    public int id;
    public String title;

    /** list of ALL NO FEATURED games of this category. */
    public List<Game> gamesList;
    /** list of ALL featured games of this category. */
    public List<Game> featuredList;

    public Category(int id, String title) {
        this.id = id;
        this.title = title;
        gamesList = new ArrayList<>();
        featuredList = new ArrayList<>();
    }

    /**
     * Each game goes into exactly one list, chosen by isFeatured at the time of the call; adding
     * the same game twice stores it twice.
     */
    public void addGame(Game game) {
        if (game.isFeatured()) {
            featuredList.add(game);
        } else {
            gamesList.add(game);
        }
    }

    @Override
    public String toString() {
        return "Category{" +
                "id=" + id +
                ", title='" + title + '\'' +
                ", gamesList=" + gamesList +
                ", featuredList=" + featuredList +
                '}';
    }
}
