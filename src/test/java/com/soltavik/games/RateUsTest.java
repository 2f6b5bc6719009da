/*
 * Robolectric tests for when the rate-us dialog and its arrow appear. RateUsDialog keeps one
 * enabled flag in SharedPreferences, which is true by default. "Rate" and "No, thanks" turn it
 * off, while "Later" leaves it on, and the tests check that turning it off hides both the arrow
 * and the dialog.
 */
package com.soltavik.games;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.view.View;

import com.soltavik.games.activities.MainActivity;
import com.soltavik.games.libraries.rateus.RateUsManagement;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import tap.lib.rateus.dialog.RateUsDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RateUsTest {

    // Guards the arrow: shown on the third launch, its tap opens rate-us, "Later" keeps it, "Rate" opens the store and ends it.
    @Test
    public void arrowOnThirdLaunch() throws Exception {
        AppRun.setLaunches(2);
        MainActivity main = AppRun.launchToMain();
        View arrow = main.findViewById(R.id.rate_us_layout);
        assertEquals(View.VISIBLE, arrow.getVisibility());
        AlertDialog atLaunch = (AlertDialog) ShadowDialog.getLatestDialog();
        // "Later" has no listener, so the dialog just closes and the enabled flag stays true.
        atLaunch.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        AppRun.runFor(100);
        assertTrue(RateUsDialog.getEnabled(main));

        arrow.performClick();
        AlertDialog tapped = (AlertDialog) ShadowDialog.getLatestDialog();
        // Tapping builds a new dialog rather than reusing the one shown at launch.
        assertNotSame(atLaunch, tapped);
        assertTrue(tapped.isShowing());
        // "Rate" turns rate-us off and starts a view intent. If no app handles the market address,
        // it falls back to the web address, and the suffix check accepts either.
        tapped.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppRun.runFor(100);
        Intent store = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertTrue(store.getDataString(), store.getDataString().endsWith("details?id=com.soltavik.games"));
        assertFalse(RateUsDialog.getEnabled(main));

        AppRun.setLaunches(5);
        main = AppRun.launchToMain();
        assertEquals(View.GONE, main.findViewById(R.id.rate_us_layout).getVisibility());
    }

    // Guards the launch rule: rate-us shows by itself only on every third launch, a tap shows it any time, none once declined.
    @Test
    public void launchRule() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        for (int stored = 0; stored < 6; stored++) {
            AppRun.setLaunches(stored);
            // The expected answer uses the same modulo rule: a stored count is due when the next
            // launch is a multiple of RATE_US_EACH_SESSIONS.
            boolean due = (stored + 1) % MainActivity.RATE_US_EACH_SESSIONS == 0;
            assertEquals("stored " + stored, due, RateUsManagement.showRateUs(activity, true, false, false));
        }
        AppRun.setLaunches(0);
        // With the last argument true, the dialog is shown even at stored count 0.
        assertTrue(RateUsManagement.showRateUs(activity, true, false, true));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Dialog button clicks reach their listener through a handler message, so the looper must
        // run before "No, thanks" has cleared the flag.
        ShadowLooper.idleMainLooper();
        AppRun.setLaunches(2);
        // After declining, neither the count-driven call nor the tapped call shows the dialog.
        assertFalse(RateUsManagement.showRateUs(activity, true, false, false));
        assertFalse(RateUsManagement.showRateUs(activity, true, false, true));
    }
}
