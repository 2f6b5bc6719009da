// Stand-in for the maker's rate-us library (tap.lib.rateus), which can't be had: a small working
// dialog with only the members the app calls.
package tap.lib.rateus.dialog;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.app.AlertDialog;

/**
 * Asks the user to rate the app. "Rate" opens the store page and "No, thanks" decline for good;
 * both turn rate-us off. "Later" leaves it on.
 */
public class RateUsDialog {

    private static final String PREFS_NAME = "rate_us_dialog";
    private static final String ENABLED_KEY = "enabled";

    private final Context context;

    public RateUsDialog(Context context) {
        this.context = context;
    }

    public static boolean getEnabled(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getBoolean(ENABLED_KEY, true);
    }

    private static void setEnabled(Context context, boolean enabled) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().putBoolean(ENABLED_KEY, enabled).apply();
    }

    public void show() {
        new AlertDialog.Builder(context)
                .setTitle("Rate us")
                .setMessage("Enjoying the games? Please take a moment to rate us.")
                .setPositiveButton("Rate", (dialog, which) -> rate())
                .setNeutralButton("Later", null)
                .setNegativeButton("No, thanks", (dialog, which) -> setEnabled(context, false))
                .show();
    }

    private void rate() {
        setEnabled(context, false);
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + context.getPackageName()));
        if (intent.resolveActivity(context.getPackageManager()) == null) {
            intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=" + context.getPackageName()));
        }
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }
}
