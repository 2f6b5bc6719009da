package com.soltavik.games.libraries.rateus;

import android.app.Activity;

import com.soltavik.games.YoobApplication;
import com.soltavik.games.activities.MainActivity;

import tap.lib.rateus.dialog.RateUsDialog;

/**
 * Shows the rate-us dialog on a tap, or at launch on the same launches as MainActivity's arrow.
 */
public class RateUsManagement {

    /**
     * @param onlyIfEnabled  shows nothing once the user rated or declined for good
     * @param ignoreSessions shows whatever the launch count
     * @param userTap        the user asked for it, so the launch count does not matter
     * @return true when the dialog was shown
     */
    public static boolean showRateUs(Activity activity, boolean onlyIfEnabled, boolean ignoreSessions, boolean userTap) {
        if (onlyIfEnabled && !RateUsDialog.getEnabled(activity)) return false;
        if (!ignoreSessions && !userTap && !isDueThisLaunch()) return false;
        new RateUsDialog(activity).show();
        return true;
    }

    /**
     * MainActivity stores this launch's counter only after the launch prompt, so this launch is the
     * stored count + 1.
     */
    private static boolean isDueThisLaunch() {
        int launch = YoobApplication.preference.getInt("startup_counter", 0) + 1;
        return launch % MainActivity.RATE_US_EACH_SESSIONS == 0;
    }
}
