/*
 * Builds the main menu activity with Robolectric and checks what it shows by itself: the welcome
 * walkthrough on first run, the daily reward once per calendar day, pending medal ceremonies, and
 * the exit dialog on back. These dialogs stack, so tests aimed at one kind first mark the welcome
 * help as seen and claim the day's reward through the profile, making the wanted dialog the latest
 * one. startMain idles the main looper after setup so dialogs posted during start are already
 * showing.
 */
package com.cynovik.kamikazelander;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Context;
import android.widget.TextView;

import com.cynovik.kamikazelander.game.KLGameLevel;
import com.cynovik.kamikazelander.game.KLGameResults;
import com.cynovik.kamikazelander.player.KLMedalAuthority;
import com.cynovik.kamikazelander.player.KLPlayerProfile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.Calendar;

/** First-run walkthrough, daily reward, exit and medal ceremonies on the main menu. */
@RunWith(RobolectricTestRunner.class)
public class MenuTest {

    private final KLApplication app = (KLApplication) RuntimeEnvironment.getApplication();
    private final KLPlayerProfile player = app.getPlayerProfile();

    private MainActivity startMain() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        return main;
    }

    private static String maskText(Dialog mask) {
        return ((TextView) mask.findViewById(R.id.mask_help_text)).getText().toString();
    }

    @Test
    public void firstRunWalkthroughStepsThroughAndIsThenSeen() {
        // A fresh profile has never seen the welcome help (-1); showing it stores version 1 at
        // once, before the walkthrough is finished.
        assertEquals(-1, player.getSeenHelpVersion("welcome"));
        startMain();
        Dialog mask = ShadowDialog.getLatestDialog();
        assertEquals("[ 1 of 5 ] " + app.getString(R.string.main_help_welcome), maskText(mask));
        assertEquals(1, player.getSeenHelpVersion("welcome"));

        // Each click on the mask layer advances one step and updates the "[ n of 5 ]" prefix; the
        // click after step 5 dismisses the mask.
        for (int step = 2; step <= 5; step++) {
            mask.findViewById(R.id.fragment_mask_layer).performClick();
            assertTrue(maskText(mask).startsWith("[ " + step + " of 5 ]"));
        }
        mask.findViewById(R.id.fragment_mask_layer).performClick();
        assertFalse(mask.isShowing());
    }

    @Test
    public void walkthroughCloseIconDismissesIt() {
        MainActivity main = startMain();
        // displayHelp reopens the walkthrough on demand, even after it was marked seen.
        main.displayHelp(null);
        Dialog mask = ShadowDialog.getLatestDialog();
        assertTrue(mask.isShowing());
        mask.findViewById(R.id.close_dialog_icon).performClick();
        assertFalse(mask.isShowing());
    }

    @Test
    public void dailyRewardIsGrantedOncePerDay() {
        player.setSeenHelpVersion("welcome", 1);
        // The last reward is stored as one day earlier, so this start grants 100 wisdom points and
        // 1 metal coin and shows the reward dialog.
        app.getSharedPreferences(KLPlayerProfile.STORE_PROFILE_DATA, Context.MODE_PRIVATE).edit()
                .putLong(KLPlayerProfile.SPREF_LASTDAILY, System.currentTimeMillis() - 24 * 3600 * 1000L).commit();
        startMain();
        assertEquals(100, player.getWisdomPointBalance());
        assertEquals(1, player.getMetalCoinBalance());
        Dialog reward = ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.app_daily_reward_text, 1, 100),
                ((TextView) reward.findViewById(R.id.daily_reward_text)).getText().toString());
        reward.findViewById(R.id.daily_reward_button).performClick();
        assertFalse(reward.isShowing());

        // After the reset, a null latest dialog means this second start showed nothing, and the
        // balance staying at 100 means no second grant that day.
        ShadowDialog.reset();
        MainActivity main = startMain();
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals(100, player.getWisdomPointBalance());

        // Showing the dialog by hand grants nothing, as the later balance of 200 after one more
        // grant confirms; its close icon dismisses it as the button did.
        main.showDailyRewardDialog();
        reward = ShadowDialog.getLatestDialog();
        reward.findViewById(R.id.close_dialog_icon).performClick();
        assertFalse(reward.isShowing());

        // The same day of year, one year earlier, is another calendar day.
        Calendar yearAgo = Calendar.getInstance();
        int dayOfYear = yearAgo.get(Calendar.DAY_OF_YEAR);
        yearAgo.add(Calendar.YEAR, -1);
        yearAgo.set(Calendar.DAY_OF_YEAR, dayOfYear);
        // This stored time must still count as an earlier day, so the date check compares the year
        // as well as the day of year; the grant raises the balances to 200 and 2.
        app.getSharedPreferences(KLPlayerProfile.STORE_PROFILE_DATA, Context.MODE_PRIVATE).edit()
                .putLong(KLPlayerProfile.SPREF_LASTDAILY, yearAgo.getTimeInMillis()).commit();
        ShadowDialog.reset();
        startMain();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(200, player.getWisdomPointBalance());
        assertEquals(2, player.getMetalCoinBalance());
    }

    @Test
    public void backOpensExitDialogWhereStayKeepsAndLeaveFinishes() {
        player.setSeenHelpVersion("welcome", 1);
        // Claiming the reward through the profile keeps the reward dialog from opening, so the
        // latest dialog after back is the exit dialog.
        player.checkDailyReward();
        MainActivity main = startMain();

        // Each back press opens a new exit dialog; stay and the close icon only dismiss it, while
        // leave also finishes the activity.
        main.onBackPressed();
        Dialog exit = ShadowDialog.getLatestDialog();
        exit.findViewById(R.id.app_stay_button).performClick();
        assertFalse(exit.isShowing());
        assertFalse(main.isFinishing());

        main.onBackPressed();
        exit = ShadowDialog.getLatestDialog();
        exit.findViewById(R.id.close_dialog_icon).performClick();
        assertFalse(exit.isShowing());
        assertFalse(main.isFinishing());

        main.onBackPressed();
        exit = ShadowDialog.getLatestDialog();
        exit.findViewById(R.id.app_leave_button).performClick();
        assertFalse(exit.isShowing());
        assertTrue(main.isFinishing());
    }

    @Test
    public void resumeShowsEachPendingCeremonyAndItsCloseIconRemovesIt() {
        player.setSeenHelpVersion("welcome", 1);
        player.checkDailyReward();
        // A first-level result with 100 building points and a landing earns more than one medal,
        // leaving several ceremonies pending.
        KLGameResults results = new KLGameResults(new KLGameLevel(app, 0));
        results.setTotalBuildingSP(100);
        results.planeLanded(null);
        player.registerGameResults(results);
        KLMedalAuthority authority = app.getMedalAuthority();
        int pending = authority.getPendingCeremonies().length;
        assertTrue(pending > 1);

        startMain();
        assertEquals(pending, ShadowDialog.getShownDialogs().size());
        Dialog ceremony = ShadowDialog.getLatestDialog();
        // The last entry of the pending array is the ceremony shown last, so its title matches the
        // topmost dialog; closing that dialog removes exactly one entry.
        String code = authority.getPendingCeremonies()[pending - 1].medalCode;
        assertEquals(authority.getMedalTitle(code),
                ((TextView) ceremony.findViewById(R.id.medal_title)).getText().toString());
        ceremony.findViewById(R.id.close_dialog_icon).performClick();
        assertFalse(ceremony.isShowing());
        assertEquals(pending - 1, authority.getPendingCeremonies().length);
    }
}
