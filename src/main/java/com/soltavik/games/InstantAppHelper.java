package com.soltavik.games;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import timber.log.Timber;

public class InstantAppHelper {

    private static final String TAG = "InstantAppHelper";

    /**
     * The platform tells it from Android 8.0 (API 26) on; older versions have no instant apps.
     */
    public static boolean isInstantApp(Context context) {
        return Build.VERSION.SDK_INT >= 26 && context.getPackageManager().isInstantApp();
    }

    /**
     * Opens the app's store page, where the full app can be installed.
     */
    public static void showInstallPrompt(Activity activity) {
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("market://details?id=" + activity.getPackageName())));
        } catch (Exception e) {
            Timber.tag(TAG).e(e);
        }
    }
}
