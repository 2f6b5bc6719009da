/*
 * Replaces every dash with an underscore, so "word-search" becomes "word_search", the form used
 * for remote and local file names.
 */
package com.soltavik.games.offline;

public class SlugConverter {

    public static String convertCompatible(String slug) {
        return slug.replace("-", "_");
    }
}
