/*
 * Asks the user to rate the app and opens its store page. Whether the user has already gone to
 * rate is kept through CacheManager under one key, stored as the text "true", so CacheManager.init
 * must have run before any call. Once that flag is set, calls with askFirst true return without
 * showing a dialog, and the flag is never cleared.
 */
package com.zalratec.pip.rate;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.widget.Toast;

import com.zalratec.pip.utils.CacheManager;

public class RateUtils {

    private static final String KEY_RATED = "rated";
    private static final String STORE_URL = "https://play.google.com/store/apps/details?id=";

    /**
     * With askFirst false the caller opens the store page itself, so the user is only recorded as
     * having gone to rate. With askFirst true a "Rate us" dialog is shown unless the user already
     * went to rate.
     */
    public static void showRateDialog(final Activity activity, boolean askFirst) {
        if (!askFirst) {
            markRated();
            return;
        }
        // A dialog cannot be attached to an activity that is finishing, so the prompt is skipped
        // then.
        if (isRated() || activity.isFinishing()) {
            return;
        }
        new AlertDialog.Builder(activity)
                .setTitle("Rate us")
                .setMessage("If you enjoy the app, please take a moment to rate it.")
                .setPositiveButton("Rate", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The flag is set before the store is opened, so the user is not asked
                        // again even when no app can open the page.
                        markRated();
                        openStorePage(activity);
                    }
                })
                .setNegativeButton("Later", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // "Later" leaves the flag unset, so the next call with askFirst true shows
                        // the dialog again.
                        dialog.dismiss();
                    }
                })
                .show();
    }

    private static boolean isRated() {
        // Any stored value other than exactly "true", and a missing key (read as "false"), counts
        // as not rated.
        return "true".equals(CacheManager.getInstance().getString(KEY_RATED, "false"));
    }

    private static void markRated() {
        CacheManager.getInstance().putString(KEY_RATED, "true");
    }

    private static void openStorePage(Activity activity) {
        // The store URL ends with this app's own package name, taken at run time from the
        // activity.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(STORE_URL + activity.getPackageName()));
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(activity, "No app found to open the store page", Toast.LENGTH_SHORT).show();
        }
    }
}
