/*
 * Data model for one game, filled from JSON through the SerializedName keys. It also carries local
 * state: a numeric orientation, a downloaded version number and two offline flags. initOrientation
 * derives the orientation code from the orientation text. isGameAvailableOffline combines the
 * version and flags, and can recheck storage through GameDownload.
 */
package com.soltavik.games.libraries.games.object;

import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;
import com.soltavik.games.api.GameDownload;

import java.util.List;

public class Game {

    public static final String ORIENTATION_LAND = "land";
    public static final String TAG = "Game";
    @SerializedName("game_id")
    private long gameId;
    @SerializedName("thumb")
    private String url;
    @SerializedName("slug")
    private String slug;
    @SerializedName("title")
    private String title;
    @SerializedName("orientation")
    private String orientationStr;
    // 0 means landscape, otherwise portrait
    private int orientationInt;
    // 0 means not set, otherwise it means a number of downloaded version
    private int version = 0;
    /**
     * Updated only by isGameAvailableOffline with a fresh check or by its setter, and it counts
     * only while version is above 0.
     */
    public boolean localVersionExists = false;
    /**
     * On its own this makes isGameAvailableOffline true, whatever the version.
     */
    public boolean existOffline = false;
    @SerializedName("related")
    private List<Long> relatedGames;
    @SerializedName("featured")
    private boolean isFeatured;
    @SerializedName("downloadable")
    private boolean isDownloadable;

    public boolean isDownloadable() {
        return isDownloadable;
    }

    public void setDownloadable(boolean downloadable) {
        isDownloadable = downloadable;
    }

    public long getGameId() {
        return gameId;
    }

    public void setGameId(long gameId) {
        this.gameId = gameId;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getSlug() {
        return slug;
    }

    public void setSlug(String slug) {
        this.slug = slug;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getOrientationStr() {
        return orientationStr;
    }

    public void setOrientationStr(String orientationStr) {
        this.orientationStr = orientationStr;
    }

    public int getOrientationInt() {
        return orientationInt;
    }

    public void setOrientationInt(int orientationInt) {
        this.orientationInt = orientationInt;
    }

    public List<Long> getRelatedGames() {
        return relatedGames;
    }

    public void setRelatedGames(List<Long> relatedGames) {
        this.relatedGames = relatedGames;
    }

    public boolean isFeatured() {
        return isFeatured;
    }

    public void setFeatured(boolean featured) {
        isFeatured = featured;
    }

    public int getVersion() {
        return version;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    public boolean isLocalVersionExists() {
        return localVersionExists;
    }

    public void setLocalVersionExists(boolean localVersionExists) {
        this.localVersionExists = localVersionExists;
    }

    public boolean isExistOffline() {
        return existOffline;
    }

    public void setExistOffline(boolean existOffline){
        this.existOffline = existOffline;
    }

    public void initOrientation() {
        // Only the exact text "land" gives 0; null, empty or any other text, including a different
        // case, gives 1. Until this runs, orientationInt keeps its default 0, which reads as
        // landscape.
        orientationInt = TextUtils.isEmpty(orientationStr) || !orientationStr.equals(ORIENTATION_LAND) ? 1 : 0;
    }

    /**
     * Storage is checked only when newTest is true and version is above 0. For example, with
     * version 3 and both flags false, the result is false when newTest is false. When newTest is
     * true, the result is whatever GameDownload reports. With version 0, only existOffline
     * decides.
     */
    public boolean isGameAvailableOffline(boolean newTest) {
        if (getVersion() > 0 && newTest) {
            setLocalVersionExists(GameDownload.localVersionExists(this));
        }

        return (isLocalVersionExists() && getVersion() > 0) || isExistOffline();
    }
}
