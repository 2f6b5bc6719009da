/*
 * Checks whether the games list stored in Preference matches the version name the server reports,
 * and refreshes it when it doesn't. isNewestVersion fetches the version details and passes the
 * server's Version to the listener; updateGamesJson then fetches the games JSON and has it stored
 * together with that Version's name. The games JSON is saved as one string under "games_list", and
 * the version name under CURRENT_VERSION_KEY. Network failures pass through API's tracked error
 * handling before reaching the listeners here.
 */
package com.soltavik.games.api;

import android.support.annotation.NonNull;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.soltavik.games.YoobApplication;
import com.soltavik.games.api.interfaces.IUpdate;
import com.soltavik.games.api.interfaces.IVersion;
import com.soltavik.games.api.object.Version;
import com.soltavik.games.libraries.analytics.Tracker;
import com.soltavik.games.libraries.os.Preference;

import org.json.JSONObject;

public class VersionsManagement {

    public static final String CURRENT_VERSION_KEY = "current_version";
    private Preference preference;
    private API api;

    public VersionsManagement(Preference preference, API api) {
        this.preference = preference;
        this.api = api;
    }

    /**
     * Only an exact match of the names counts as newest; any exception while building Version from
     * the response is tracked as a failure and reported through onVersionError.
     */
    public void isNewestVersion(@NonNull final IVersion listener) {
        api.jsonObjectRequest(API.VERSION_DETAILS_URL, new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            final Version newVersion = new Version(response);
                            Tracker.event("loader", "complete", "isNewestVersion");
                            if (newVersion.name.equals(getCurrentVersionName())) {
                                listener.onIsNewestVersion();
                            } else {
                                listener.onIsOldVersion(newVersion);
                            }

                        } catch (Exception e) {
                            Tracker.event("loader", "failed", "isNewestVersion");
                            listener.onVersionError(new VolleyError(e));
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                        // The error was already logged and tracked by API before it arrives here.
                        listener.onVersionError(new VolleyError(volleyError));
                    }
                }
        );
    }

    /**
     * Meant to be called with the Version from onIsOldVersion, so the stored name matches the list
     * just fetched.
     */
    public void updateGamesJson(@NonNull final IUpdate listener, @NonNull final Version version) {
        api.jsonObjectRequest(API.API_URL, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                // Stored through the app-wide YoobApplication.versionsManagement instance rather
                // than this object.
                if (YoobApplication.versionsManagement.storeNewVersion(version, response)) {
                    listener.onUpdatedFinished();
                } else {
                    listener.onUpdateFailed(new Exception("Failed to store the new version"));
                }
            }
        }, listener::onUpdateFailed);
    }

    /**
     * Writes the version name and the games list, then commits them together; any exception leaves
     * the method returning false.
     */
    public boolean storeNewVersion(@NonNull Version version, @NonNull JSONObject versionDetails) {
        try {
            preference.putString(CURRENT_VERSION_KEY, version.name);
            preference.putString("games_list", versionDetails.toString());
            preference.commit();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    public String getGamesList() {
        try {
            // Returns null when nothing has been stored yet or when reading fails.
            return preference.getString("games_list", null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public String getCurrentVersionName() {
        // Until storeNewVersion has run, this fixed default is returned, so the first
        // isNewestVersion compares the server's name with it.
        return preference.getString(CURRENT_VERSION_KEY, "ef94047be54e4baf80ca682ec9b9fb84");
    }

}
