/*
 * Decides when to ask the user to rate the app and shows that prompt. onAppLaunch must run on each
 * launch: it bumps a persisted launch counter, stores the first-launch time and arms the in-memory
 * ready flag; showRateDialog later shows the dialog only if armed and at least 90 seconds after
 * that launch call. Both share the "PREF_NAME" preferences, where "dontshowagain" stops all
 * further prompting, and the counter and date reset after each display so the cycle starts over.
 */
package com.velmeren.population;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;

public class AppRateHelper {
    // PARAM: The number of days that must pass after the first launch before the user is asked
    private static int daysUntilPrompt = 1;

    // PARAM: Minimum number of launches before the user is asked to rate
    private static int minLaunches = 2;

    /**
     * Held in memory only, so after a process restart it stays false until onAppLaunch evaluates
     * the stored counters again.
     */
    private static boolean ready;
    /**
     * Time of the latest onAppLaunch call; showRateDialog measures its 90-second delay from it.
     */
    private static long startTime;

    public static void onAppLaunch(Context context) {
        // Cleared first so that a user who opted out, and returns early below, leaves the prompt
        // disarmed.
        ready = false;
        startTime = System.currentTimeMillis();
        SharedPreferences prefs = context.getSharedPreferences(
                "PREF_NAME", 0);
        if (prefs.getBoolean("dontshowagain", false)) {
            return;
        }

        SharedPreferences.Editor editor = prefs.edit();

        // incremente le nombre de lancements
        long launch_count = prefs.getLong("launch_count", 0) + 1;
        editor.putLong("launch_count", launch_count);

        // Get date of first launch
        Long date_firstLaunch = prefs.getLong("date_firstlaunch", 0);
        // A stored 0 means no first launch is recorded, either on a fresh install or after
        // showRateDialog reset it, so the current time becomes the new start.
        if (date_firstLaunch == 0) {
            date_firstLaunch = System.currentTimeMillis();
            editor.putLong("date_firstlaunch", date_firstLaunch);
        }

        // The check below uses the local launch_count and date_firstLaunch values rather than
        // reading them back.
        editor.apply();

        // Wait at least n days before opening
        if (launch_count >= minLaunches) {
            // With minLaunches 2 and daysUntilPrompt 1, the second launch at least 86,400,000 ms
            // after the first arms the prompt; the product is computed as an int, which stays in
            // range only up to 24 days.
            if (System.currentTimeMillis() >= date_firstLaunch +
                    (daysUntilPrompt * 24 * 60 * 60 * 1000)) {
                ready = true;
            }
        }
    }

    /**
     * Enabling only sets the in-memory flag for this process, skipping the launch and day checks
     * but not the 90-second delay; disabling also persists "dontshowagain" so later launches stay
     * disarmed.
     */
    public static void setRatingEnabled(Context context, boolean enabled) {
        ready = enabled;
        if (!enabled) {
            SharedPreferences prefs = context.getSharedPreferences("PREF_NAME", 0);
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putBoolean("dontshowagain", true);
                editor.apply();
            }
        }
    }

    /**
     * Returns true only when the dialog was actually shown.
     */
    public static boolean showRateDialog(final Context context, final RateListener listener) {
        if (!ready) {
            return false;
        }

        // depuis les 90 premieres secondes ?
        if (System.currentTimeMillis() < startTime + 90 * 1000) {
            return false;
        }

        androidx.appcompat.app.AlertDialog.Builder builder;

        // API 21 and later get the platform Material light alert theme; older versions use the
        // builder's default theme.
        if (Build.VERSION.SDK_INT >= 21) {
            builder = new androidx.appcompat.app.AlertDialog.Builder(context, android.R.style.Theme_Material_Light_Dialog_Alert);
        } else {
            builder = new androidx.appcompat.app.AlertDialog.Builder(context);
        }
        builder.setTitle(R.string.rate_the_app)
                .setMessage(R.string.please_rate)
                .setPositiveButton(R.string.ok_exclamation, new DialogInterface.OnClickListener() {
                    // Accepting reports the rating, opts out for good and opens the store listing
                    // for this package; without a store app the activity error is swallowed and
                    // the dialog still closes.
                    public void onClick(DialogInterface dialog, int which) {
                        if (listener != null) {
                            listener.onRated();
                        }
                        SharedPreferences prefs = context.getSharedPreferences("PREF_NAME", 0);
                        SharedPreferences.Editor editor = prefs.edit();
                        if (editor != null) {
                            editor.putBoolean("dontshowagain", true);
                            editor.apply();
                        }

                        try {
                            context.startActivity(
                                    new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + context.getPackageName())));
                        } catch (ActivityNotFoundException e) {
                            // No app store is installed.
                        }
                        dialog.dismiss();
                    }
                })
                .setNeutralButton(R.string.later, new DialogInterface.OnClickListener() {
                    // "Later" stores nothing, so after the reset below the counters build up again
                    // toward another prompt.
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .setNegativeButton(R.string.no_thanks,
                        new DialogInterface.OnClickListener() {
                            // Declining persists the opt-out, so onAppLaunch returns early from
                            // then on.
                            public void onClick(DialogInterface dialog, int which) {
                                SharedPreferences prefs = context.getSharedPreferences("PREF_NAME", 0);
                                SharedPreferences.Editor editor = prefs.edit();
                                if (editor != null) {
                                    editor.putBoolean("dontshowagain", true);
                                    editor.apply();
                                }
                                dialog.dismiss();
                            }
                        });
        builder.setIcon(R.drawable.ic_star_black_24dp);
        builder.show();
        if (listener != null) {
            listener.onShown();
        }
        // Runs as soon as the dialog is shown, before any button is pressed: with the flag
        // disarmed and both counters at zero, onAppLaunch starts again at launch 1 with a fresh
        // first-launch date, so another prompt needs minLaunches launches and daysUntilPrompt days
        // again.
        ready = false;
        SharedPreferences prefs = context.getSharedPreferences("PREF_NAME", 0);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong("launch_count", 0);
        editor.putLong("date_firstlaunch", 0);
        editor.apply();

        return true;
    }

    interface RateListener {
        void onShown();

        void onRated();
    }
}
