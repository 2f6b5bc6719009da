/*
 * Loads and shows an AdMob interstitial whose ad unit id is a base id plus a tag picked at random
 * from a remotely fetched, weighted list. load asks getAdxTag for a tag. getAdxTag fetches a JSON
 * object mapping threshold keys to tags, stores it through setTagsList, lets selectRandomTag pick
 * one by comparing a random float with the sorted keys, and hands the result to buildRequest. The
 * tag list, its sorted keys, the chosen tag and its position are static, so all instances share
 * and overwrite them. AdxListener turns AdMob callbacks into calls on the inherited adListener.
 */
package com.soltavik.games.libraries.ads.adsNetwork;

import android.Manifest;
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
import java.util.Random;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

public class AdxInterstitial extends Ad<InterstitialAd> {
    private static final String ADX_API_URL = "http://rtb-data.example/tags/games2/";
    private static String TAG = "AdxInterstitial";
    private Context context;
    private InterstitialAd interstitial;
    private String userCountryCode;
    private String appUnitId;
    private String defaultAdxTag;
    /**
     * Static like the fields below it: the tag last chosen by selectRandomTag or downgradeTag,
     * shared by every instance and read by the listener's log lines.
     */
    private static String selectedTag;
    /**
     * Index in sortedTags of the chosen key. It is -1 until selectRandomTag first runs, and 0 or
     * less means downgradeTag can go no lower.
     */
    private static int selectedTagPosition = -1;
    private static boolean isAfterTagDowngrade = false;
    /**
     * Keys of tagsList in ascending string order; selectRandomTag parses each key as a float
     * threshold.
     */
    private static List<String> sortedTags;
    private static JSONObject tagsList;
    /**
     * Providers tried in this order for a last known location, only on API levels below 23.
     */
    private static final String[] locationsProviders = {"gps", "network", "passive"};
    /**
     * May be null; getAdxTag then creates one from the application context.
     */
    private API api;

    public AdxInterstitial(Context context, String userCountryCode, String appUnitId, String defaultAdxTag, API api, @NonNull String tag, @NonNull AdListener adListener) {
        super(tag, adListener);
        this.context = context;
        this.api = api;
        this.userCountryCode = userCountryCode;
        this.appUnitId = appUnitId;
        // defaultAdxTag is the fallback used whenever no tag can be fetched or chosen.
        this.defaultAdxTag = defaultAdxTag;
    }



    /**
     * Sends total tag-list requests at once. For each response it repeats the key sort of
     * setTagsList and the threshold walk of selectRandomTag on local copies, adding every caught
     * exception message to errors; the shared static fields are left untouched.
     */
    public void tests(int total) {
        HashMap<Float, Integer> priorities = new HashMap<>();
        HashMap<String, Integer> tags = new HashMap<>();
        List<String> errors = new ArrayList<>();
        AtomicInteger atomicInteger = new AtomicInteger(total);

        for (int x = 0; x < total; x++) {
            api.jsonObjectRequest(ADX_API_URL, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject tagsList) {
                    List<String> sortedTags = new ArrayList<>();

                    try {
                        Iterator<String> keysIterator = tagsList.keys();

                        while (keysIterator.hasNext()) {
                            sortedTags.add(keysIterator.next());
                        }
                        Collections.sort(sortedTags);
                    } catch (Exception e) {
                        errors.add("sortTags " + e.getMessage());
                    }

                    try {
                        Random random = new Random();
                        float randomFloat = random.nextFloat();
                        int x = 0;
                        int len = sortedTags.size();
                        int position = 0;

                        while (x < len) {
                            try {
                                String key = sortedTags.get(x);

                                if (Float.valueOf(key) > randomFloat) {
                                    position = x - 1;
                                    break;
                                } else {
                                    String tag = tagsList.getString(key);
                                }
                            } catch (Exception e) {
                                errors.add("GenerateRandom " + e.getMessage());
                            }

                            x++;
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
     * Assembles a JSON record with the app's name and package, the given advertising id, the
     * current and previous tag with their coverage flags, the session screen count, the short
     * timezone name and OS details; orientation true is written as landscape, false as portrait.
     */
    private void sendBigQueryData(String user_id, String prevTag, String tag, boolean got_coverage, boolean previous_got_coverage, boolean is_new, boolean orientation) throws Exception {
        JSONObject json = new JSONObject();

        json.put("app_name", context.getString(R.string.app_name));
        json.put("app_package", context.getPackageName());
        json.put("app_version", 15036);
        json.put("advertising_id", user_id);
        json.put("tag", tag);

        json.put("got_coverage", got_coverage);
        json.put("got_coverage", got_coverage);
        json.put("prevTag", prevTag);
        json.put("previous_got_coverage", previous_got_coverage);
        json.put("session_screens_count", YoobApplication.sessionActivitiesCounter);
        json.put("is_new", is_new);
        json.put("timezone", TimeZone.getDefault().getDisplayName(false, TimeZone.SHORT));
        json.put("ad_type", "Interstitial");
        json.put("screen_orientation", (orientation ? "landscape" : "portrait"));
        json.put("os_version", Build.VERSION.RELEASE);
        json.put("api_level", Build.VERSION.SDK_INT);

    }


    /**
     * Looks up the advertising id on a background thread through AsyncTask.execute, because
     * getAdvertisingIdInfo blocks and must not run on the main thread; a null info yields an empty
     * id.
     */
    private void sendUserDetails() {
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                AdvertisingIdClient.Info adInfo = null;
                try {
                    adInfo = AdvertisingIdClient.getAdvertisingIdInfo(context);
                    final String id_user = (adInfo != null ? adInfo.getId() : "");
                } catch (IOException | GooglePlayServicesRepairableException | GooglePlayServicesNotAvailableException e) {
                    e.printStackTrace();
                }

            }
        });
    }


    @Override
    public boolean isLoaded() {
        boolean rtn = false;
        try {
            // False until buildRequest has created the interstitial; any exception from the SDK is
            // printed and also counts as not loaded.
            rtn = interstitial != null && interstitial.isLoaded();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return rtn;
    }

    /**
     * Creates a fresh InterstitialAd for the tag, replacing any previous one, and starts loading
     * it. The ad unit id is the plain concatenation appUnitId + adxTag, so appUnitId "base/" with
     * tag "t7" gives "base/t7".
     */
    private void buildRequest(String adxTag) {
        Tracker.event("adx", "selected_tag", adxTag);

        Log.i(TAG, "buildRequest AdxTag " + adxTag + ", selectedTag: " + selectedTag);
        interstitial = new InterstitialAd(context);
        // The listener is set before loadAd so that the load outcome reaches adListener.
        interstitial.setAdListener(new AdxListener());
        interstitial.setAdUnitId(appUnitId + adxTag);

        Location location = null;

        // Either location permission is enough; without one, location stays null unless UserGeo
        // supplies one below.
        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            try {
                LocationManager mLocationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

                // Last known locations are only queried below API 23; on newer levels only UserGeo
                // can supply a location.
                if (Build.VERSION.SDK_INT < 23) {
                    for (String lp : locationsProviders) {
                        // Stops at the first provider, in gps, network, passive order, that has a
                        // cached fix.
                        if ((location = mLocationManager.getLastKnownLocation(lp)) != null) {
                            break;
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        try {
            AdRequest.Builder requestBuilder = new AdRequest.Builder()
                    .setGender((new Random().nextFloat() < 0.6 ? 1 : 2));

            // A location from UserGeo replaces any last known location found above.
            if (UserGeo.getUserLocation() != null) {
                location = UserGeo.getUserLocation();
            }

            // Add location to request
            requestBuilder.setLocation(location);

            AdRequest request = requestBuilder.build();
            // Loading is asynchronous; the result arrives in AdxListener.onAdLoaded or
            // onAdFailedToLoad.
            interstitial.loadAd(request);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void load(boolean autoShow) {
        super.load(autoShow);

        // Nothing is fetched while an ad is loaded; otherwise each call makes its own tag-list
        // request and then its own ad request.
        if (!isLoaded()) {
            try {
                getAdxTag(new IReceive<String>() {
                    @Override
                    public void onReceived(String adxTag) {
                        buildRequest(adxTag);
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void show() {
        super.show();
        // Before buildRequest has run there is no ad to show, although super.show() has still been
        // called.
        if (interstitial != null) {
            interstitial.show();
        }
    }

    /**
     * Replaces the shared tag list and rebuilds sortedTags from its keys in ascending string
     * order. A null argument makes keys() throw before sortedTags is reset, which is logged and
     * tracked, leaving tagsList null and sortedTags from the previous call.
     */
    public void setTagsList(JSONObject tagsList) {
        AdxInterstitial.tagsList = tagsList;

        try {
            Iterator<String> keysIterator = tagsList.keys();
            sortedTags = new ArrayList<>();

            while (keysIterator.hasNext()) {
                sortedTags.add(keysIterator.next());
            }
            Collections.sort(sortedTags);

            Log.i(TAG, "Tags list is updated " + sortedTags.toString() + ", " + tagsList);
        } catch (Exception e) {
            e.printStackTrace();
            Tracker.event("adx", "error", "parse tagsList: " + e.getMessage());
        }
    }

    /**
     * Passes a tag to receive: the randomly selected tag after a successful fetch, or
     * defaultAdxTag when the request fails or no API can be created because the application
     * context is null.
     */
    private void getAdxTag(final IReceive<String> receive) {
        if (api == null) {
            if (YoobApplication.getContext() != null) {
                // Lazily creates the shared API on YoobApplication and keeps it in this instance
                // as well, so later calls skip this step.
                YoobApplication.api = new API(YoobApplication.getContext());
                api = YoobApplication.api;
            } else {
                Tracker.event("adx", "error", "api is empty");
                receive.onReceived(defaultAdxTag);

                return;
            }
        }

        api.jsonObjectRequest(ADX_API_URL, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject tagsList) {
                // The list is stored and sorted first because selectRandomTag reads both
                // sortedTags and tagsList.
                setTagsList(tagsList);
                selectRandomTag();
                receive.onReceived(selectedTag);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Tracker.event("adx", "error", "tag request: " + error.getMessage());
                receive.onReceived(defaultAdxTag);
            }
        });
    }

    /**
     * Walks the sorted keys and keeps the tag of the last key that is not above a random float in
     * [0,1). For keys 0.0, 0.5 and 0.8 and a draw of 0.6, the walk keeps the 0.0 tag, then the 0.5
     * tag, stops at 0.8 and steps the position back to 1. If no key is above the draw, the last
     * key's tag is kept and the position ends equal to the list size.
     */
    private String selectRandomTag() {
        // Starting from the default means that an empty list, or a first key above the draw, still
        // yields a usable tag.
        selectedTag = defaultAdxTag;

        try {
            Random random = new Random();
            float randomFloat = random.nextFloat();
            int len = sortedTags.size();

            Log.i(TAG, "selectRandomTag, randomFloat: " + randomFloat);

            selectedTagPosition = 0;

            while (selectedTagPosition < len) {
                try {
                    String key = sortedTags.get(selectedTagPosition);

                    if (Float.valueOf(key) > randomFloat) {
                        // Moves back to the index of the last accepted key; when the first key is
                        // already above the draw this gives -1.
                        selectedTagPosition--;
                        break;
                    } else {
                        selectedTag = tagsList.getString(key);
                    }
                } catch (Exception e) {
                    Tracker.event("adx", "error", "tag parse: " + e.getMessage());
                }

                selectedTagPosition++;
            }
        } catch (Exception e) {
            // Reached when sortedTags is null because no list has been set; the default tag then
            // stands.
            e.printStackTrace();
            Tracker.event("adx", "error", "selectRandomTag: " + e.getMessage());
        }

        Log.i(TAG, "Selected tag " + selectedTag + ", Position: " + selectedTagPosition);

        return selectedTag;
    }

    /**
     * Steps down to the next lower key in sortedTags and takes its tag, keeping the current tag if
     * that key has no mapping. At position 0 or below it cannot go lower, and it only replaces an
     * empty tag with defaultAdxTag.
     */
    private void downgradeTag() {
        Tracker.event("adx", "down_tag", "" + selectedTag);

        Log.i(TAG, "DownTag from current tag: " + selectedTag + ", position: " + selectedTagPosition + ", tagsList: " + tagsList);

        if (selectedTagPosition <= 0) {
            if (TextUtils.isEmpty(selectedTag)) {
                selectedTag = defaultAdxTag;
            }
        } else {
            try {
                --selectedTagPosition;
                selectedTag = tagsList.optString(sortedTags.get(selectedTagPosition), selectedTag);
                Log.i(TAG, "DownTag to tag: " + selectedTag + ", position: " + selectedTagPosition + ", tagsList: " + tagsList);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Maps AdMob callbacks onto the project listener: leaving the app counts as a click, opening
     * counts as shown and closing counts as dismissed. Each call is skipped when adListener is
     * null.
     */
    private class AdxListener extends com.google.android.gms.ads.AdListener {
        @Override
        public void onAdFailedToLoad(int errorCode) {
            // Reports the failing tag together with AdMob's error code before notifying the
            // listener.
            Tracker.event("adx", "error", "" + selectedTag, errorCode);
            Log.e(TAG, "onAdFailedToLoad: " + errorCode + ", Selected tag: " + selectedTag);

            if (adListener != null) {
                adListener.onAdFailed(AdxInterstitial.this);
            }
        }

        @Override
        public void onAdLeftApplication() {
            Log.i(TAG, "onAdLeftApplication tag " + selectedTag);

            if (adListener != null) {
                adListener.onAdClicked(AdxInterstitial.this);
            }
        }

        @Override
        public void onAdOpened() {
            Log.i(TAG, "onAdOpened tag " + selectedTag);

            if (adListener != null) {
                adListener.onAdShown(AdxInterstitial.this);
            }
        }

        @Override
        public void onAdLoaded() {
            Log.i(TAG, "onAdLoaded tag " + selectedTag);

            if (adListener != null) {
                adListener.onAdLoaded(AdxInterstitial.this);
            }
        }

        @Override
        public void onAdClosed() {
            Log.i(TAG, "onAdClosed tag " + selectedTag);

            if (adListener != null) {
                adListener.onAdDismissed(AdxInterstitial.this);
            }
        }
    }

}
