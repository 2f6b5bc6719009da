/*
 * Loads and shows an interstitial whose ad unit id ends in a tag picked at random from a remote
 * table of thresholds. load() asks getAdxTag() for a tag; getAdxTag() fetches the JSON table,
 * setTagsList() sorts its keys and selectRandomTag() walks them against a random float, then
 * buildRequest() creates the InterstitialAd and starts loading it. The tag table, its sorted keys
 * and the current selection are static, so every instance shares them. AdxListener relays SDK
 * callbacks to the AdListener given to the constructor.
 */
package com.soltavik.games.libraries.ads.adsNetwork;

import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.text.TextUtils;
import android.util.Log;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.soltavik.games.R;
import com.soltavik.games.YoobApplication;
import com.soltavik.games.api.API;
import com.soltavik.games.libraries.ads.abstracts.Ad;
import com.soltavik.games.libraries.ads.interfaces.AdListener;
import com.soltavik.games.libraries.analytics.Tracker;
import com.soltavik.games.libraries.analytics.UserGeo;
import com.soltavik.games.listener.IReceive;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

public class OldAdxInterstitial extends Ad<InterstitialAd>
{
    private static String TAG = "AdxInterstitial";

    private static final String ADX_API_URL = "http://rtb-data.adserver.example/tags/games/";
    /**
     * Keys of tagsList in string sort order; selectRandomTag() and downgradeTag() index into this
     * list, so it must be rebuilt whenever tagsList changes.
     */
    private static List<String> sortedTags;
    private static JSONObject tagsList;
    private static String selectedTag;
    /**
     * Index into sortedTags of the current selection; -1 means no tag from the table was chosen.
     */
    private static int selectedTagPosition = -1;
    private static boolean isAfterTagDowngrade = false;

    private Context context;
    private API api;
    private String userCountryCode;
    private String appUnitId;
    private String defaultAdxTag;

    private InterstitialAd interstitial;

    public OldAdxInterstitial(Context context, String userCountryCode, String appUnitId,
                              String defAdxTag, API anAPI, @NonNull String tag, @NonNull AdListener adListener)
    {
        super(tag, adListener);
        this.context = context;
        api = anAPI;
        this.userCountryCode = userCountryCode;
        this.appUnitId = appUnitId;
        defaultAdxTag = defAdxTag;
    }

    /**
     * Fires totalTests requests to the tag endpoint and runs the same threshold walk as
     * selectRandomTag() on each response, without changing any shared state. Each failure is added
     * to errors as text with a prefix naming the stage that failed.
     */
    public void tests(int totalTests) {
        Map<String, String> intervals = new HashMap<>();
        Map<String, String> apiCalls = new HashMap<>();
        final List<String> errors = new ArrayList<>();
        AtomicInteger requestsProceeded = new AtomicInteger(totalTests);

        for (int i = 0; i < totalTests; i ++) {
            api.jsonObjectRequest(ADX_API_URL, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    List<String> sortedMap = new ArrayList<>();
                    try {
                        Iterator<String> keys = response.keys();
                        while(keys.hasNext()) {
                            sortedMap.add(keys.next());
                        }
                        Collections.sort(sortedMap);
                    } catch (Exception e) {
                        errors.add("sortTags " + e.getMessage());
                    }

                    try {
                        float randomFloat = new Random().nextFloat();
                        // Same rule as selectRandomTag(): stop at the first key above the random
                        // float and step back to the one before it.
                        int r = sortedMap.size();
                        for (int position = 0; position < r; position++) {
                            try {
                                String key = sortedMap.get(position);
                                float nextFloatMin = Float.valueOf(key);
                                if (nextFloatMin > randomFloat) {
                                    position--;
                                    break;
                                }
                                String tag = response.getString(key);
                            } catch (Exception e) {
                                errors.add("GenerateRandom " + e.getMessage());
                            }
                        }
                    } catch (Exception e) {
                        errors.add("GenerateRandom Global " + e.getMessage());
                    }
                }
            }, new Response.ErrorListener() {

                @Override
                public void onErrorResponse(VolleyError error) {
                    errors.add("onErrorResponse " + error.getMessage());
                }
            });
        }
    }

    /**
     * Builds a JSON record of app, device, tag and coverage details; the isLandscape flag becomes
     * "landscape" or "portrait" and the timezone is the short display name without daylight time.
     */
    private void sendBigQueryData(String advertisingID, String prevTag, String tag, boolean gotCoverage,
                                  boolean gotCoveragePrevTag, boolean isNewUser, boolean isLandscape)
            throws Exception
    {
        JSONObject data = new JSONObject();

        data.put("app_name", context.getString(R.string.app_name));
        data.put("app_package", context.getPackageName());
        data.put("app_version", 15036);
        data.put("advertising_id", advertisingID);
        data.put("tag", tag);
        data.put("got_coverage", gotCoverage);
        data.put("got_coverage", gotCoverage);
        data.put("prevTag", prevTag);
        data.put("previous_got_coverage", gotCoveragePrevTag);
        data.put("session_screens_count", YoobApplication.sessionActivitiesCounter);
        data.put("is_new", isNewUser);
        data.put("timezone", TimeZone.getDefault().getDisplayName(false,
                TimeZone.SHORT));
        data.put("ad_type", "Interstitial");
        data.put("screen_orientation", isLandscape ? "landscape" : "portrait");
        data.put("os_version", android.os.Build.VERSION.RELEASE);
        data.put("api_level", android.os.Build.VERSION.SDK_INT);
    }

    private void sendUserDetails()
    {
        // The advertising id lookup blocks and must not run on the main thread, so it is done on
        // the AsyncTask executor.
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(context);
                    String advertisingID = null;
                    // The id stays null when Play Services returns no info; the listed exceptions
                    // are only printed.
                    if (adInfo != null) {
                        advertisingID = adInfo.getId();
                    }
                } catch (IOException|GooglePlayServicesRepairableException|GooglePlayServicesNotAvailableException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    public boolean isLoaded()
    {
        // Reports false both before buildRequest() has created an interstitial and when the SDK
        // call throws.
        boolean isLoaded = false;
        try {
            if (interstitial != null) {
                isLoaded = interstitial.isLoaded();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return isLoaded;
    }

    /**
     * Tried in this order, so a GPS fix is preferred over a network one, and the passive provider
     * is the last resort.
     */
    private static final String[] locationsProviders = new String[] {
            LocationManager.GPS_PROVIDER,
            LocationManager.NETWORK_PROVIDER,
            LocationManager.PASSIVE_PROVIDER
    };
    /**
     * Each call replaces the previous InterstitialAd with a new one, so callbacks and isLoaded()
     * then refer only to the latest request.
     */
    private void buildRequest(String adxTag) {
        Tracker.event("adx", "selected_tag", adxTag);
        Log.i(TAG, "buildRequest AdxTag " + adxTag + ", selectedTag: " + selectedTag);
        interstitial = new InterstitialAd(context);
        interstitial.setAdListener(new AdxListener());

        // The ad unit id is the plain concatenation of the app prefix and the tag, e.g. prefix
        // "P/" with tag "t1" gives "P/t1".
        interstitial.setAdUnitId(appUnitId + adxTag);

        Location location = null;
        if (ActivityCompat.checkSelfPermission(context, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || ActivityCompat.checkSelfPermission(context, android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
                ) {

            try {
                LocationManager locationManager = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);
                // A last known location is read only below Android M; on newer versions location
                // stays null unless UserGeo supplies one.
                if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                    for (String provider : locationsProviders) {
                        location = locationManager.getLastKnownLocation(provider);
                        if(location != null) {
                            break;
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        try {
            // About 60% of requests are marked male and the rest female, chosen fresh on every
            // request.
            int genderInt = new Random().nextFloat() < 0.6 ? AdRequest.GENDER_MALE : AdRequest.GENDER_FEMALE;

            AdRequest.Builder adRequestBuilder = new AdRequest.Builder()
                    .setGender(genderInt);
            // A location from UserGeo always takes precedence over one read from the providers.
            if (UserGeo.getUserLocation() != null) {
                location = UserGeo.getUserLocation();
            }
            adRequestBuilder.setLocation(location);

            AdRequest adRequest = adRequestBuilder.build();
            interstitial.loadAd(adRequest);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void load(boolean autoShow)
    {
        // The base class is told about autoShow first; a new tag is fetched only when no ad is
        // already loaded, so a loaded ad is kept rather than replaced.
        super.load(autoShow);

        if (!isLoaded()) {
            try {
                // The request is built asynchronously once the tag arrives, so load() returns
                // before any ad has been requested.
                getAdxTag(new IReceive<String>() {
                    @Override
                    public void onReceived(String tag) {
                        buildRequest(tag);
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void show()
    {
        super.show();
        // Does nothing if load() has not yet created an interstitial.
        if (interstitial != null) {
            interstitial.show();
        }
    }

    /**
     * Stores the table and rebuilds sortedTags from its keys; if parsing fails the error is
     * tracked and sortedTags may be left partly filled.
     */
    public void setTagsList(JSONObject tagsList)
    {
        this.tagsList = tagsList;

        try {
            Iterator<String> keys = tagsList.keys();
            sortedTags = new ArrayList<String>();
            while(keys.hasNext()) {
                sortedTags.add(keys.next());
            }
            // Keys are sorted as strings, so they follow numeric order only when they share a
            // format such as "0.0", "0.5", "0.8".
            Collections.sort(sortedTags);
            Log.i(TAG, "Tags list is updated " + sortedTags.toString() + ", " + this.tagsList);
        } catch (Exception e) {
            e.printStackTrace();
            Tracker.event("adx", "error", "parse tagsList: " + e.getMessage());
        }
    }

    /**
     * Always answers through the listener: with selectedTag after a successful fetch, or with
     * defaultAdxTag on a request error or when no API can be made.
     */
    private void getAdxTag(final IReceive<String> listener)
    {
        if (api == null) {
            // Without an application context no API can be created, so the default tag is returned
            // at once, synchronously.
            if (YoobApplication.getContext() == null) {
                Tracker.event("adx", "error", "api is empty");
                listener.onReceived(defaultAdxTag);
                return;
            } else {
                // The new API is also stored on YoobApplication so later callers reuse it.
                YoobApplication.api = new API(YoobApplication.getContext());
                api = YoobApplication.api;
            }
        }
        api.jsonObjectRequest(
                ADX_API_URL,
                new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {
                        // The table must be stored and sorted before selectRandomTag() reads it.
                        setTagsList(response);
                        selectRandomTag();
                        listener.onReceived(selectedTag);
                    }
                },
                new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Tracker.event("adx", "error", "tag request: " + error.getMessage());
                        listener.onReceived(defaultAdxTag);
                    }
                }
        );
    }

    /**
     * Selects a tag according to the prioritized list
     * @return the selected tag
     */
    private String selectRandomTag()
    {
        // Starts from the default so that, if the first threshold is already above the random
        // float or the list is empty, the default tag is used.
        selectedTag = defaultAdxTag;
        try {
            int r = sortedTags.size();
            float randomFloat = new Random().nextFloat();

            Log.i(TAG, "selectRandomTag, randomFloat: " + randomFloat);

            // Each key is a lower bound; every key not above the float overwrites selectedTag, so
            // the last such key wins. Example with keys 0.0, 0.5, 0.8 and float 0.6: 0.0 and 0.5
            // set the tag, 0.8 stops the loop, position ends at 1 and the tag is that of 0.5.
            for (selectedTagPosition = 0; selectedTagPosition < r; selectedTagPosition++) {
                try {
                    String key = sortedTags.get(selectedTagPosition);
                    float nextFloatMin = Float.valueOf(key);
                    if (nextFloatMin > randomFloat) {
                        selectedTagPosition --; // return back to previous tag for it's the most suitable one
                        break;
                    }
                    selectedTag = tagsList.getString(key);
                } catch (Exception e) {
                    Tracker.event("adx", "error", "tag parse: " + e.getMessage());
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            Tracker.event("adx", "error", "selectRandomTag: " + e.getMessage());
        }

        Log.i(TAG, "Selected tag " + selectedTag + ", Position: " + selectedTagPosition);

        return selectedTag;
    }

    /**
     * Moves the selection one step down the sorted keys, keeping the current tag if that key has
     * no string value. At position 0 or below it cannot go lower and only puts back the default
     * when the tag is empty.
     */
    private void downgradeTag()
    {
        Tracker.event("adx", "down_tag", selectedTag + "");

        Log.i(TAG, "DownTag from current tag: " + selectedTag + ", position: " + selectedTagPosition + ", tagsList: " + tagsList);

        if (selectedTagPosition > 0) {
            try {
                selectedTagPosition--;
                selectedTag = tagsList.optString(sortedTags.get(selectedTagPosition), selectedTag);
                Log.i(TAG, "DownTag to tag: " + selectedTag + ", position: " + selectedTagPosition + ", tagsList: " + tagsList);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (TextUtils.isEmpty(selectedTag)) {
            selectedTag = defaultAdxTag;
        }
    }

    /**
     * Adx ad listener
     */
    private class AdxListener extends com.google.android.gms.ads.AdListener {
        @Override
        public void onAdClosed()
        {
            Log.i(TAG, "onAdClosed tag " + selectedTag);

            if (adListener != null) {
                adListener.onAdDismissed(OldAdxInterstitial.this);
            }
        }

        @Override
        public void onAdFailedToLoad(int errorCode)
        {
            // The tag in use is tracked together with the SDK error code, so failures can be
            // grouped by tag.
            Tracker.event("adx", "error", selectedTag + "", errorCode);
            Log.e(TAG, "onAdFailedToLoad: " + errorCode + ", Selected tag: " + selectedTag);

            if (adListener != null) {
                adListener.onAdFailed(OldAdxInterstitial.this);
            }
        }

        /**
         * Leaving the app after tapping the ad is reported to the app's listener as a click.
         */
        @Override
        public void onAdLeftApplication()
        {
            Log.i(TAG, "onAdLeftApplication tag " + selectedTag);
            if (adListener != null) {
                adListener.onAdClicked(OldAdxInterstitial.this);
            }
        }

        /**
         * The ad opening full screen is reported to the app's listener as the ad being shown.
         */
        @Override
        public void onAdOpened()
        {
            Log.i(TAG, "onAdOpened tag " + selectedTag);
            if (adListener != null) {
                adListener.onAdShown(OldAdxInterstitial.this);
            }
        }

        @Override
        public void onAdLoaded()
        {
            Log.i(TAG, "onAdLoaded tag " + selectedTag);
            if (adListener != null) {
                adListener.onAdLoaded(OldAdxInterstitial.this);
            }
        }
    }
}
