package com.soltavik.games.libraries.ui.activity;

import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;

import com.soltavik.games.YoobApplication;
import com.soltavik.games.libraries.ads.AdsManagement;

/**
 * Base activity for the UI activities
 * We perform the following actions there:
 * 1. Assist by applying different actions after the ad is shown
 * 2. Decide which orientation to perform as our default, according to the game's selected orientation
 */
public class OrientationActivity extends FragmentActivity {

    // We make sure to execute code only once, after the ad is hidden
    private volatile AdsManagement.AfterAdAction action;

    /**
     * If the screen orientation is the same as user has selected or not
     */
    protected boolean sameOrientation = true;

    // -------------------- Protected Functions --------------------\\

    /**
     * Show an ad and execute the action once it is hidden
     * @param action Action to execute when the ad is hidden
     */
    protected void applyActionAfterAd(AdsManagement.AfterAdAction action) {
        // Stored before the ad is shown, because both the ad's hidden callback and the timeout
        // fallback read it.
        this.action = action;
        if (YoobApplication.adsManagement != null) {
            // A true result means an ad is being shown. Its callback is posted back to the UI
            // thread before the action runs. When the result is false, or there is no ads manager,
            // the action runs at once.
            if (YoobApplication.adsManagement.show(() -> runOnUiThread(this::doAction), true))
                checkOpenedAds();
            else
                doAction();
        }
        else
            doAction();
    }

    // -------------------- Private Functions --------------------\\

    /**
     * If an ad was opened but failed to notify action execution, execute after a timeout
     */
    private void checkOpenedAds() {
        // new Handler() binds to the calling thread's Looper, so call this from the UI thread.
        // After 3.5 s, the action runs only if the ad never reported itself opened; otherwise the
        // hidden callback is left to run it.
        new Handler().postDelayed(() -> {
             if (YoobApplication.adsManagement == null
                    || !YoobApplication.adsManagement.adOpened)
                 doAction();
        }, 3500);
    }

    /**
     * Synchronized and cleared after running, so the action runs at most once even if both the ad
     * callback and the timeout fire.
     */
    private synchronized void doAction() {
        if (action != null) {
            action.doIt();
            action = null;
        }
    }

    // -------------------- Callbacks --------------------\\

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // With no current game there is no orientation to apply, so the activity closes and
        // sameOrientation keeps its default of true.
        if (YoobApplication.currentGame == null
                || YoobApplication.currentGame.get() == null)
            finish();
        else {
            // Rotate the activity according to the game's orientation
            setRequestedOrientation(YoobApplication.currentGame.get().getOrientationInt());

            // Any requested orientation other than plain landscape or portrait leaves
            // sameOrientation false.
            int originalOrientation = getResources().getConfiguration().orientation;
            // Check whether the current configuration already matches the game's requested orientation
            if ((originalOrientation == Configuration.ORIENTATION_LANDSCAPE
                            && YoobApplication.currentGame.get().getOrientationInt() == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE)
                    || (originalOrientation == Configuration.ORIENTATION_PORTRAIT
                            && YoobApplication.currentGame.get().getOrientationInt() == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT))
                sameOrientation = true;
            else
                sameOrientation = false;
        }
    }

}
