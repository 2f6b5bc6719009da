/*
 * Shows the splash while two things happen in parallel: ads load, and a background task prepares
 * the games list. The task resets the stored list once, seeds defaults from raw resources if none
 * is stored, and asks versionsManagement whether a newer list exists. Every version or update
 * callback, whether it succeeds or fails, ends in parseGamesList, which builds the games grid.
 * onFinish runs once both parsing is done and either an ad has loaded or the 6.5 s timeout has
 * passed. It then shows an ad if possible and opens MainActivity with the same extras. The flags
 * are guarded by the activity's monitor because the callbacks arrive on different threads.
 */
package com.soltavik.games.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.widget.Toast;

import com.soltavik.games.R;
import com.soltavik.games.YoobApplication;
import com.soltavik.games.api.interfaces.IUpdate;
import com.soltavik.games.api.interfaces.IVersion;
import com.soltavik.games.api.object.Version;
import com.soltavik.games.libraries.ads.AdsManagement;
import com.soltavik.games.libraries.analytics.Tracker;
import com.soltavik.games.libraries.games.object.GamesList;
import com.soltavik.games.libraries.parse.ParseGamesList;
import com.soltavik.games.offline.OfflineGamesHelper;

import java.lang.ref.SoftReference;
import java.util.Scanner;

import org.json.JSONObject;

import timber.log.Timber;

@SuppressWarnings("ConstantConditions")
public class SplashScreen extends Activity implements IVersion, IUpdate {

    /**
     * Example: if parsing ends at 2 s and no ad loads, the splash ends at 6.5 s; if an ad loads at
     * 1 s and parsing ends at 3 s, it ends at 3 s.
     */
    private static final int SPLASH_ADS_TIMEOUT = 6500;
    private static final String TAG = "YoobApplication_splash";

    /**
     * The flag defaults to true, so the first run that lacks it clears the stored games list and
     * version and then stores false, and later runs skip the reset.
     */
    private static final String NEW_JSON_RESET_KEY = "resetIA1";

    private boolean isAdLoaded = false;
    private boolean isParsingDone = false;
    private boolean isTimeoutPassed = false;
    /**
     * Makes onFinish idempotent, since the ad callback, the timeout and parsing can each call it.
     */
    private boolean isFinishedCalled = false;
    /**
     * The pending post-ad step; doAction runs it and clears it, so it runs at most once.
     */
    private volatile AdsManagement.AfterAdAction action;

    private Runnable timeoutRunnable = () -> {
        synchronized (SplashScreen.this) {
            Timber.tag(TAG).w("Timeout");
            isTimeoutPassed = true;
            if (isParsingDone) {
                onFinish();
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_splash_screen);

        new Handler().postDelayed(timeoutRunnable, SPLASH_ADS_TIMEOUT);
        initializeApp();
    }

    private void initializeApp() {
        YoobApplication.adsManagement.init(() -> {
            synchronized (SplashScreen.this) {
                Timber.tag(TAG).w("AdLoaded");
                isAdLoaded = true;
                if (isParsingDone) {
                    onFinish();
                }
            }
        });

        YoobApplication.adsManagement.load();

        // Preference I/O, resource reads and the version check run off the UI thread; the version
        // callbacks may therefore run parseGamesList on this background thread.
        @SuppressLint("StaticFieldLeak") AsyncTask<Void, Void, Void> request = new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                if (YoobApplication.preference.getBoolean(NEW_JSON_RESET_KEY, true)) {
                    YoobApplication.preference.remove("games_list");
                    YoobApplication.preference.remove("current_version");
                    YoobApplication.preference.putBoolean(NEW_JSON_RESET_KEY, false);
                    YoobApplication.preference.commit();
                }

                setDefaultGames();

                YoobApplication.updateDimensions(SplashScreen.this);

                YoobApplication.versionsManagement.isNewestVersion(SplashScreen.this);

                return null;
            }
        }.execute();
    }

    @Override
    public void onIsNewestVersion() {
        Timber.tag(TAG).i("onIsNewestVersion");

        parseGamesList();
    }

    @Override
    public void onIsOldVersion(Version version) {
        YoobApplication.versionsManagement.updateGamesJson(SplashScreen.this, version);
    }

    @Override
    public void onUpdatedFinished() {
        Timber.tag(TAG).i("onUpdatedFinished");

        parseGamesList();
    }

    private void parseGamesList() {
        Timber.tag(TAG).i("parseGamesList");
        String json = YoobApplication.versionsManagement.getGamesList();
        YoobApplication.parseGamesList = new ParseGamesList(json);
        try {
            YoobApplication.parseGamesList.parseGames();

            // Runs after parseGames has filled gamesManager, which the offline check and the list
            // choice below read.
            boolean hasOffline = OfflineGamesHelper.isNeedToStartService(this, YoobApplication.gamesManager.getAllGamesList());
            if(hasOffline) {
                OfflineGamesHelper.startService(this);
            }

            GamesList gamesList;
            if (YoobApplication.isOnline()) {
                gamesList = YoobApplication.gamesManager.getOnlineGamesList();
            } else {
                gamesList = YoobApplication.gamesManager.getLocalGamesList();
            }

            // The grid is built before isParsingDone is set, so MainActivity can reattach an
            // existing grid.
            YoobApplication.buildGamesGrid(this, new SoftReference<>(gamesList));
            synchronized (SplashScreen.this) {
                isParsingDone = true;
                if (isAdLoaded || isTimeoutPassed) {
                    onFinish();
                }
            }
        } catch (Exception e) {
            Timber.tag(TAG).e(e);
            // Any parsing failure shows a toast and closes the splash without opening
            // MainActivity.
            onError(e);
        }
    }

    private void setDefaultGames() {
        if (YoobApplication.versionsManagement.getGamesList() == null) {
            try {
                // The "\\A" delimiter makes the scanner return the whole stream as one token; an
                // empty resource yields "", which JSONObject rejects, so the catch reports an
                // error.
                Scanner scanner = new Scanner(SplashScreen.this.getResources().openRawResource(R.raw.default_json)).useDelimiter("\\A");
                JSONObject obj = new JSONObject(scanner.hasNext() ? scanner.next() : "");
                scanner.close();

                scanner = new Scanner(SplashScreen.this.getResources().openRawResource(R.raw.default_version_json)).useDelimiter("\\A");
                JSONObject jsonObject = new JSONObject(scanner.hasNext() ? scanner.next() : "");
                scanner.close();
                Version version = new Version(jsonObject);

                // Stores the bundled list so getGamesList is non-null for the version check and
                // for parsing.
                YoobApplication.versionsManagement.storeNewVersion(version, obj);
            } catch (Exception e) {
                Timber.e(e);
                onError(new Exception("Failed to get games list from the preference"));
            }
        }
    }

    synchronized private void onFinish() {
        if (isFinishedCalled) {
            return;
        }
        Timber.tag(TAG).w("onFinish");
        isFinishedCalled = true;

        applyActionAfterAd(SplashScreen.this::onFinishAfterAd);
    }

    private void onFinishAfterAd() {
        Timber.tag(TAG).w("onFinishAfterAd");

        Tracker.event("loader", "successfully_load", "");
        try {
            runOnUiThread(() -> {
                // Clears the first-load callback so a late ad load cannot call back into this
                // finished activity.
                YoobApplication.adsManagement.setAdsFirstLoadCallback(null);
                Intent intent = new Intent(getApplicationContext(), MainActivity.class);
                try {
                    final Bundle extras = SplashScreen.this.getIntent().getExtras();
                    if (null != extras) {
                        // Forwards extras such as MainActivity.REQUESTED_GAME_EXTRA, so a game
                        // requested from a notification still opens.
                        intent.putExtras(extras);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                SplashScreen.this.startActivity(intent);
            });
        } catch (Exception e) {
            e.printStackTrace();
            onError(e);
        } finally {
            // The splash finishes here even when an exception was caught above.
            finish();
        }
    }

    @Override
    public void onVersionError(Exception error) {

        if (error != null)
            Tracker.event("splash", "error", "onVersionError " + error.getMessage());
        else
            Tracker.event("splash", "error", "onVersionError");

        parseGamesList();
    }

    @Override
    public void onUpdateFailed(Exception error) {

        if (error != null)
            Tracker.event("splash", "error", "onUpdateFailed " + error.getMessage());
        else
            Tracker.event("splash", "error", "onUpdateFailed");

        parseGamesList();
    }

    private void onError(Exception e) {

        if (e != null)
            Tracker.event("splash", "error", "onUpdateFailed " + e.getMessage());
        else
            Tracker.event("splash", "error", "onError");

        Timber.tag(TAG).e("onError: " + (e == null ? "" : e.getMessage()));
        runOnUiThread(() -> {
            if (YoobApplication.isOnline())
                Toast.makeText(YoobApplication.getContext(),
                        getString(R.string.error_try_again), Toast.LENGTH_SHORT).show();
            else
                Toast.makeText(YoobApplication.getContext(),
                        getString(R.string.no_internet_connection), Toast.LENGTH_SHORT).show();
        });
        finish();
    }

    @Override
    public void onBackPressed() {
    }

    protected void applyActionAfterAd(AdsManagement. AfterAdAction afterAdAction) {
        action = afterAdAction;
        if (YoobApplication.adsManagement != null) {
            // When show returns true an ad is displayed, and its callback runs the action on the
            // UI thread; otherwise the action runs right away.
            if(YoobApplication.adsManagement.show(() -> runOnUiThread(this::doAction), false)){
                checkOpenedAds();
            } else {
                doAction();
            }
        } else {
            doAction();
        }
    }

    private void checkOpenedAds() {
        // After 3.5 s the action runs if adOpened is still false, so the splash does not wait
        // forever on an ad that never opened; doAction's null check stops it from running twice.
        new Handler().postDelayed(() -> {
            Timber.tag(TAG).i("checkOpenedAds %s", !YoobApplication.adsManagement.adOpened);
            if (YoobApplication.adsManagement == null || !YoobApplication.adsManagement.adOpened) {
                doAction();
            }
        }, 3500);
    }

    synchronized private void doAction() {
        if(action != null) {
            action.doIt();
            action = null;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
