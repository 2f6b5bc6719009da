// Stand-in for Crashlytics (crash-reporting service, not to be had here): a non-fatal is logged.
package com.crashlytics.android;

import timber.log.Timber;

public class Crashlytics {

    private static final String TAG = "Crashlytics";

    public static void logException(Throwable throwable) {
        Timber.tag(TAG).e(throwable, "logException");
    }
}
