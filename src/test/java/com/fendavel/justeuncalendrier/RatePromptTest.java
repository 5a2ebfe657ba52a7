/*
 * Checks when the rate prompt appears on launch and how its three buttons change the next
 * launches. Each launch goes through launchAndGetPrompt, which returns the dialog only while it is
 * showing with the rate message. Time is simulated by passDays, which moves the stored rater
 * timestamps back instead of changing the clock. The launch counter is seeded first through
 * setLaunches.
 */
package com.fendavel.justeuncalendrier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;

import com.fendavel.justeuncalendrier.common.CalendarUtils;
import com.fendavel.justeuncalendrier.pro.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "fr-rFR-w411dp-h731dp")
public class RatePromptTest extends AppTestSupport {
    /**
     * The last launched main screen, kept so a test can read the intent it started after a button
     * click.
     */
    private Activity main;

    @Test
    public void promptComesAfterEnoughLaunchesAndDaysAndRateStopsIt() {
        // The prompt needs both enough launches and enough elapsed days, so the two prompt-free
        // launches right after seeding show that launches alone are not enough.
        setLaunches(98);
        assertNull(launchAndGetPrompt());
        assertNull(launchAndGetPrompt());
        passDays(9);
        click(launchAndGetPrompt(), AlertDialog.BUTTON_NEUTRAL);
        assertNull(launchAndGetPrompt());
        passDays(9);
        click(launchAndGetPrompt(), AlertDialog.BUTTON_POSITIVE);
        Intent store = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals(main.getString(R.string.app_market_uri), store.getDataString());
        passDays(9);
        assertNull(launchAndGetPrompt());
    }

    @Test
    public void laterAfterALongAbsenceWaitsAFullPeriodAndNoStopsIt() {
        // Even after 30 days, choosing "later" is expected to restart a full wait: the next launch
        // shows nothing, and the prompt returns only 9 days on.
        setLaunches(99);
        assertNull(launchAndGetPrompt());
        passDays(30);
        click(launchAndGetPrompt(), AlertDialog.BUTTON_NEUTRAL);
        assertNull(launchAndGetPrompt());
        passDays(9);
        click(launchAndGetPrompt(), AlertDialog.BUTTON_NEGATIVE);
        passDays(9);
        assertNull(launchAndGetPrompt());
    }

    private static void setLaunches(int count) {
        CalendarUtils.getPreferences(RuntimeEnvironment.getApplication(), 0).edit().putInt("numberRunApplication", count).commit();
    }

    /** Moves the stored dates back, as if the days had passed. */
    private static void passDays(int days) {
        SharedPreferences rater = RuntimeEnvironment.getApplication().getSharedPreferences("apprater", 0);
        SharedPreferences.Editor editor = rater.edit();
        for (String key : new String[]{"date_firstlaunch", "date_min_next_launch"}) {
            if (rater.contains(key)) {
                editor.putLong(key, rater.getLong(key, 0) - days * 86400000L);
            }
        }
        editor.commit();
    }

    private AlertDialog launchAndGetPrompt() {
        main = launchMain();
        AlertDialog latest = ShadowAlertDialog.getLatestAlertDialog();
        String message = main.getString(R.string.launch_vote_app_popin_msg, main.getString(R.string.app_name));
        // The latest dialog may be a stale one from an earlier launch or another dialog, so it
        // counts only while it is showing and its message matches the formatted rate text.
        return latest != null && latest.isShowing() && message.equals(shadowOf(latest).getMessage().toString()) ? latest : null;
    }

    private static void click(AlertDialog prompt, int button) {
        // A missing prompt fails here with an assertion rather than a NullPointerException on
        // getButton.
        assertNotNull(prompt);
        prompt.getButton(button).performClick();
        idle();
    }
}
