/*
 * Sends analytics events to AppMetrica through YandexMetrica.reportEvent. Every public entry point
 * ends in logAppMetricaEvent. The ad helpers and event wrap one name/value pair into singleton
 * lists, logEvent passes parallel lists straight through, and screen sends a bare event name. The
 * string constants are category, action and label names that callers pass as event names or
 * attribute keys and values.
 */
package com.soltavik.games.libraries.analytics;

import android.support.annotation.NonNull;

import com.yandex.metrica.YandexMetrica;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Tracker {

    private static final String EVENT_AD_IMPRESSION = "Ad Impression";
    private static final String EVENT_AD_CLICKED = "Ad Clicked";
    /**
     * Attribute key for the ad name in both ad events, so logAdImpression("banner") reports "Ad
     * Impression" with {ad=banner}.
     */
    public static final String PARAM_NAME_NAME = "ad";

    public static void logAdImpression(String name) {
        Tracker.event(EVENT_AD_IMPRESSION, PARAM_NAME_NAME, name);
    }

    public static void logAdClicked(String name) {
        Tracker.event(EVENT_AD_CLICKED, PARAM_NAME_NAME, name);
    }

    public static final String GAME_CATEGORY = "game";

    public static final String CLICK_ACTION = "click";

    /**
     * Same text as LOADER_CATEGORY, so events under either constant look the same in reports.
     * Likewise NOTIFICATION_OPEN_ACTION matches GAME_PROMOTION_ACTION, and RELATED_CATEGORY
     * matches WEB_ERROR_CATEGORY.
     */
    public static final String API_CATEGORY = "loader";
    public static final String SPLASH_CATEGORY = "splash";
    public static final String NOTIFICATION_OPEN_ACTION = "auto_open";
    public static final String RELATED_CATEGORY = "web_error";

    public static final String UI_CATEGORY = "user_interface";

    public static final String MISSION_FAILED_ACTION = "failed";
    public static final String MISSION_COMPLETED_ACTION = "complete";

    public static final String START_ACTION = "session started";


    public static final String ERROR_CATEGORY = "error";

    public static final String ERROR_ACTION = "error";

    public static final String LOADER_CATEGORY = "loader";
    public static final String SUCCESSFULLY_LOAD_ACTION = "successfully_load";
    public static final String DOWNLOAD_START_LOAD_ACTION = "start_loader";
    public static final String DOWNLOAD_FINISHED_ACTION = "download_finished";
    public static final String WEB_PAGE_FINISHED_ACTION = "pageLoadFinished";
    public static final String FALLBACK_LOAD_ACTION = "fallback";

    public static final String WEB_ERROR_CATEGORY = "web_error";
    public static final String NO_CONNECTION_LABEL = "no connection";
    public static final String GAME_PROMOTION_ACTION = "auto_open";
    public static final String DOWNLOAD_CATEGORY = "download";
    public static final String DOWNLOAD_ACTION = "download";

    public static final String INTERNAL_NOTIFICATIONS_CATEGORY = "internal_notifications";
    public static final String INTERNAL_NOTIFICATION_OPEN = "open";
    public static final String INTERNAL_NOTIFICATION_DELETE = "delete";

    public static final String NOTIFICATIONS_CATEGORY = "notifications";

    /**
     * Only this entry point catches reporting exceptions; they are printed and do not reach the
     * caller.
     */
    public static void screen(String v) {
        try {
            Tracker.logAppMetricaEvent(v, null, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A null category_value still gives a one-element list, so the event is sent with the
     * attribute mapped to null rather than as a bare event.
     */
    public static void event(@NonNull String name, @NonNull String category_name, String category_value) {
        Tracker.logEvent(name, Collections.singletonList(category_name), Collections.singletonList(category_value));
    }

    public static void logEvent(@NonNull String name, List<String> category_names, List<String> category_values) {
        Tracker.logAppMetricaEvent(name, category_names, category_values);
    }

    /* APPLICATION METRICA */
    private static void logAppMetricaEvent(final String screenName, List<String> category_names, List<String> category_values) {
        // A null or empty list on either side falls back to reporting the name alone, and any
        // names that were given are dropped.
        if (category_names == null || category_names.size() == 0 || category_values == null || category_values.size() == 0) {
            YandexMetrica.reportEvent(screenName);
        } else {
            Map map = new HashMap<>();
            // Pairs are matched by index over category_names, so category_values must be at least
            // as long; a repeated name keeps its last value.
            for (int i = 0; i < category_names.size(); i++) {
                map.put(category_names.get(i), category_values.get(i));
            }
            YandexMetrica.reportEvent(screenName, map);
        }
    }
}
