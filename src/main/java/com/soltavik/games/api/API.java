/*
 * Builds GET requests for JSON data and raw file bytes on one Volley queue, and builds the URLs
 * used to open a game in the browser. Every request built here skips the cache, carries a tag and
 * uses one retry policy made in the constructor. Error listeners are wrapped so that
 * onErrorResponse logs and tracks each failure first, and only then calls the caller's listener.
 * The scheme of a game URL depends on the device SDK level: https from Lollipop up, http below it.
 */
package com.soltavik.games.api;

import android.content.Context;
import android.os.Build;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.soltavik.games.api.volley.InputStreamVolleyRequest;
import com.soltavik.games.libraries.analytics.Tracker;
import com.soltavik.games.libraries.games.object.Game;

import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

/**
 * Wraps one Volley queue and passes every error through onErrorResponse, so each failure is
 * tracked before it reaches the listener of the request that failed.
 */
public class API implements Response.ErrorListener {

    /**
     * API_URL_BOYS holds the same value, and API_URL_GIRLS differs only by the extra girlgames=1
     * parameter.
     */
    public static final String API_URL = "https://m.games-portal.example/tapV3.json?os=android&yoob=1";

    public static final String API_URL_GIRLS = "https://m.games-portal.example/tapV3.json?os=android&yoob=1&girlgames=1";
    public static final String API_URL_BOYS = "https://m.games-portal.example/tapV3.json?os=android&yoob=1";

    public static final String VERSION_DETAILS_URL = "https://m.games-portal.example/tapsdk.json?os=android&version=1&yoob=1";

    /**
     * getGameUrlFirstPart chooses between this http prefix and the https one below, based on the
     * SDK level.
     */
    public static final String GAME_URL_FIRST_PART = "http://m.games-portal.example/play/?g=";
    public static final String GAME_URL_FIRST_PART_S = "https://m.games-portal.example/play/?g=";
    //add the game id here
    public static final String GAME_URL_SECOND_PART = "&site=friv&os=android&h=m.games-app.example&_orientation_=";
    //appended after the orientation value
    public static final String GAME_URL_NO_MENU = "&nomenu=1";

    public static final String GAMES_DOWNLOAD_URL = "https://archive.games-portal.example/";


    private static final String TAG = "Yoob_API";

    /**
     * Initial timeout in milliseconds; with MAX_NUM_RETRIES at 2, a request can be sent up to
     * three times, and Volley grows the timeout by the default backoff multiplier after each
     * failed try.
     */
    private final static int TIMEOUT = 6000;
    private final static int MAX_NUM_RETRIES = 2;

    private RequestQueue queue;
    /**
     * Built once in the constructor and given to every request this class queues.
     */
    private DefaultRetryPolicy retryPolicy;

    public static final String NEW_API = "api5";
    public static final String OLD_API = "api4";
    public static final String JSON_OBJECT_TAG = "jsonObj";
    public static final String DOWNLOAD_TAG = "download";

    public API(Context context) {
        queue = Volley.newRequestQueue(context);
        retryPolicy = new DefaultRetryPolicy(TIMEOUT, MAX_NUM_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
    }


    /**
     * Returns the queued request so the caller can cancel it, or null when the JSONException
     * branch runs, in which case nothing was queued.
     */
    public JsonObjectRequest jsonObjectRequest(String url, Response.Listener gotJsonObject, Response.ErrorListener callBack) {
        JsonObjectRequest jsonObjectRequest;
        try {
            // The error listener tracks first, then hands on to callBack. The JSONException can only
            // come from parsing the empty body.
            jsonObjectRequest = new JsonObjectRequest(Request.Method.GET, url, new JSONObject("{}"), gotJsonObject, tracked(callBack));
            // Shared tag, so all JSON requests can be cancelled together through the queue by
            // JSON_OBJECT_TAG.
            jsonObjectRequest.setTag(JSON_OBJECT_TAG);
            // Don't allow caching
            jsonObjectRequest.setShouldCache(false);
            jsonObjectRequest.setRetryPolicy(retryPolicy);
            queue.add(jsonObjectRequest);

            return jsonObjectRequest;
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return null;
    }

    public static String getGameUrl(Game game) {
        return new StringBuilder(getGameUrlFirstPart()).append(game.getGameId()).append(GAME_URL_SECOND_PART).append(game.getOrientationStr()).append(GAME_URL_NO_MENU).toString();
    }

    public static String getGameUrlFirstPart() {
        if (isNewApi()) {
            return GAME_URL_FIRST_PART_S;
        }
        return GAME_URL_FIRST_PART;
    }

    /**
     * LOLLIPOP is API level 21.
     */
    public static boolean isNewApi() {
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP);
    }


    /**
     * Queued with the same no-cache and retry settings as the JSON requests, but tagged
     * DOWNLOAD_TAG so downloads can be cancelled apart from JSON requests; the caller receives the
     * body as a byte array in gotFile.
     */
    public InputStreamVolleyRequest download(String url, Response.Listener<byte[]> gotFile, Response.ErrorListener callBack) {
        InputStreamVolleyRequest inputStreamVolleyRequest = new InputStreamVolleyRequest(Request.Method.GET, url, gotFile, tracked(callBack), null);

        inputStreamVolleyRequest.setTag(API.DOWNLOAD_TAG);
        inputStreamVolleyRequest.setShouldCache(false);
        inputStreamVolleyRequest.setRetryPolicy(retryPolicy);
        queue.add(inputStreamVolleyRequest);
        return inputStreamVolleyRequest;
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        Timber.tag(TAG).i("OnRrrorResponse: " + error.getMessage());

        // The null check only picks the label; "" + getMessage() turns a null message into the
        // text "null".
        Tracker.event("loader", "error", error != null ? "" + error.getMessage() : "Unknown error");
    }

    /**
     * callBack may be null, and then the failure is only logged and tracked.
     */
    private Response.ErrorListener tracked(final Response.ErrorListener callBack) {
        return error -> {
            onErrorResponse(error);
            if (callBack != null) {
                callBack.onErrorResponse(error);
            }
        };
    }

}
