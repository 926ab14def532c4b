/*
 * Robolectric tests of AppRateHelper's prompt rules, with state in the "PREF_NAME" preferences
 * under launch_count, date_firstlaunch and dontshowagain. The preferences are cleared before each
 * test. sessionStarted rewrites the private static startTime so the 90 s session rule sees a
 * chosen elapsed time. The first test reaches the dialog through MainActivity's data-type spinner.
 * The second calls onAppLaunch and showRateDialog directly through offer.
 */
package com.velmeren.population;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.Spinner;

import androidx.appcompat.app.AlertDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RatePromptTest {
    private static final long DAY = 24 * 60 * 60 * 1000L;
    private final Context context = RuntimeEnvironment.getApplication();
    private SharedPreferences prefs;

    @Before
    public void clearPrefs() {
        prefs = context.getSharedPreferences("PREF_NAME", 0);
        // commit writes synchronously, so each test starts as a true first launch.
        prefs.edit().clear().commit();
    }

    /** The session started that long ago: the 90 s rule reads the wall clock. */
    private static void sessionStarted(long millisAgo) throws ReflectiveOperationException {
        Field startTime = AppRateHelper.class.getDeclaredField("startTime");
        startTime.setAccessible(true);
        // startTime is static, so it is set with a null target.
        startTime.setLong(null, System.currentTimeMillis() - millisAgo);
    }

    private MainActivity launch() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static void changeFilter(MainActivity activity) {
        ((Spinner) activity.findViewById(R.id.spinner_data_type)).setSelection(3);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void secondLaunchADayLaterOffersTheDialogOnceAFilterChanges() throws Exception {
        // On the first launch no dialog comes, even 91 s into the session.
        MainActivity first = launch();
        sessionStarted(91000);
        changeFilter(first);
        assertNull(ShadowDialog.getLatestDialog());

        // Dates the first launch a day and a second ago, so the next launch is past the one-day
        // rule.
        prefs.edit().putLong("date_firstlaunch", System.currentTimeMillis() - DAY - 1000).commit();
        MainActivity second = launch();
        // At 89 s the 90 s rule still holds the dialog back.
        sessionStarted(89000);
        changeFilter(second);
        assertNull(ShadowDialog.getLatestDialog());
        sessionStarted(91000);
        ((Spinner) second.findViewById(R.id.spinner_data_type)).setSelection(5);
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // Showing the dialog resets launch_count to 0.
        assertEquals(0, prefs.getLong("launch_count", -1));

        // Accepting sets dontshowagain and opens the store page for this package.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(prefs.getBoolean("dontshowagain", false));
        Intent store = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("market://details?id=com.velmeren.population", store.getDataString());
        dialog.dismiss();
        ShadowDialog.reset();
        // Once accepted, a later filter change offers nothing.
        changeFilter(second);
        assertNull(ShadowDialog.getLatestDialog());
    }

    private AlertDialog offer(MainActivity activity, long firstLaunchAgo) throws Exception {
        // Writes a launch count of 1 and a first-launch time before onAppLaunch, then places the
        // session 91 s back. Returns null when showRateDialog declines to show.
        prefs.edit().putLong("launch_count", 1).putLong("date_firstlaunch", System.currentTimeMillis() - firstLaunchAgo).commit();
        AppRateHelper.onAppLaunch(activity);
        sessionStarted(91000);
        return AppRateHelper.showRateDialog(activity, null) ? (AlertDialog) ShadowDialog.getLatestDialog() : null;
    }

    @Test
    public void launchDayAndDontShowAgainRules() throws Exception {
        MainActivity activity = launch();
        // A second launch on the same day gets no dialog.
        assertNull("second launch, same day", offer(activity, 1000));
        AlertDialog later = offer(activity, DAY + 1000);
        // The neutral button dismisses without setting dontshowagain and writes 0 as
        // date_firstlaunch.
        later.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(later.isShowing());
        assertFalse(prefs.getBoolean("dontshowagain", false));
        assertEquals(0, prefs.getLong("date_firstlaunch", -1));

        AlertDialog noThanks = offer(activity, DAY + 1000);
        // The negative button sets dontshowagain and starts no activity.
        noThanks.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(prefs.getBoolean("dontshowagain", false));
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        // With dontshowagain set, no dialog comes and launch_count stays at the 1 offer wrote.
        assertNull("don't show again", offer(activity, DAY + 1000));
        assertEquals(1, prefs.getLong("launch_count", -1));

        prefs.edit().putBoolean("dontshowagain", false).commit();
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true); // no app store installed
        AlertDialog noStore = offer(activity, DAY + 1000);
        // With no store to open, accepting still dismisses the dialog and sets dontshowagain
        // without failing.
        noStore.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(noStore.isShowing());
        assertTrue(prefs.getBoolean("dontshowagain", false));
    }
}
