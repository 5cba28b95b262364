/*
 * Drives the level selector activity under Robolectric, checking the grid of level buttons, the
 * briefing dialog opened by clicking a level, the loadout rules that gate its start button, and
 * the medal ceremonies shown on resume. Each test changes the application's player profile first
 * and only then builds the activity with openGrid, since the activity reads the profile during
 * setup. The helpers are used in order: openGrid, then brief for one level, then text to read
 * views of the returned dialog.
 */
package com.cynovik.kamikazelander;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.util.Pair;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.gridlayout.widget.GridLayout;

import com.cynovik.kamikazelander.game.KLGameActivity;
import com.cynovik.kamikazelander.game.KLGameLevel;
import com.cynovik.kamikazelander.game.KLGameResults;
import com.cynovik.kamikazelander.player.KLPlayerProfile;
import com.cynovik.kamikazelander.player.KLPlayerUpgrade;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;

/** Level grid, briefing, start and ceremonies on the grid. */
@RunWith(RobolectricTestRunner.class)
public class LevelSelectorTest {

    private final KLApplication app = (KLApplication) RuntimeEnvironment.getApplication();
    private final KLPlayerProfile player = app.getPlayerProfile();

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    /**
     * Registers a first-level result with 100 building points and a landed plane. The grid test
     * then sees one star on level 1 and level 2 unlocked, and the ceremony test sees medals
     * waiting.
     */
    private void winLevelZero() {
        KLGameResults results = new KLGameResults(new KLGameLevel(app, 0));
        results.setTotalBuildingSP(100);
        results.planeLanded(null);
        player.registerGameResults(results);
    }

    /**
     * Idling the main looper runs work the activity posts during setup, such as ceremony dialogs,
     * so it is done before the test looks for it.
     */
    private LevelSelectorActivity openGrid() {
        LevelSelectorActivity grid = Robolectric.buildActivity(LevelSelectorActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        return grid;
    }

    /**
     * Clicks the grid child at the zero-based index and returns the newest dialog, which is the
     * briefing only if nothing else opened after the click.
     */
    private Dialog brief(LevelSelectorActivity grid, int level) {
        ((GridLayout) grid.findViewById(R.id.level_container)).getChildAt(level).performClick();
        ShadowLooper.idleMainLooper();
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void gridShowsEachLevelWithStarsAndUnlocksOneAhead() {
        winLevelZero();
        LevelSelectorActivity grid = openGrid();
        GridLayout levels = grid.findViewById(R.id.level_container);
        // There is one button per level, labelled from 1; index 3 of the compound drawables is the
        // bottom drawable, which carries the star image.
        assertEquals(24, levels.getChildCount());
        Button first = (Button) levels.getChildAt(0);
        assertEquals("1", first.getText().toString());
        assertEquals(R.drawable.level_stars_1, shadowOf(first.getCompoundDrawables()[3]).getCreatedFromResId());
        // Only one level past the last result is unlocked: index 1 is enabled, while index 2 and
        // the last index, 23, stay disabled.
        assertTrue(levels.getChildAt(1).isEnabled());
        assertFalse(levels.getChildAt(2).isEnabled());
        assertFalse(levels.getChildAt(23).isEnabled());
    }

    @Test
    public void briefingShowsTheLevelAndTheSavedLoadout() {
        // One recorded start and no result makes the attempts field read "1 / 0".
        player.registerGameStart(new KLGameResults(new KLGameLevel(app, 0)));
        // Both bays hold iron, 10 and 5 bombs; 15 bombs give the totals 300 and 30 checked below,
        // so each iron bomb adds 20 weight and 2 size.
        ArrayList<Pair<String, Integer>> saved = new ArrayList<>();
        saved.add(new Pair<>("iron", 10));
        saved.add(new Pair<>("iron", 5));
        player.updateDefaultOrdnance(saved);
        Dialog briefing = brief(openGrid(), 0);

        assertEquals("Training Field", text(briefing, R.id.levelTitle));
        assertEquals("1 / 0", text(briefing, R.id.levelAttempts));
        assertEquals("0", text(briefing, R.id.levelScore));
        assertEquals("Kestrel", text(briefing, R.id.aircraft_name));
        assertEquals("600", text(briefing, R.id.maxWeight));
        assertEquals("60", text(briefing, R.id.maxSize));
        // The Kestrel without upgrades has two bays, so no third ordnance row is inflated.
        assertNull(briefing.findViewById(R.id.ordnance_row_C));
        // Spinner position 1 holds iron, and position 0 is the empty choice used in later tests.
        assertEquals(1, ((Spinner) briefing.findViewById(R.id.ordnance_A_type)).getSelectedItemPosition());
        assertEquals("10", text(briefing, R.id.ordnance_A_amount));
        assertEquals("40 / 10", text(briefing, R.id.ordnance_A_dmg));
        assertEquals("5", text(briefing, R.id.ordnance_B_amount));
        assertEquals("300", text(briefing, R.id.totalWeight));
        assertEquals("30", text(briefing, R.id.totalSize));
        assertEquals("0", text(briefing, R.id.totalCost));
        assertTrue(briefing.findViewById(R.id.level_start_button).isEnabled());

        // Help opens a walkthrough mask over the briefing at step 1 of 10; closing it leaves the
        // briefing open until its own close icon is clicked.
        briefing.findViewById(R.id.help_icon).performClick();
        Dialog mask = ShadowDialog.getLatestDialog();
        assertEquals("[ 1 of 10 ] " + app.getString(R.string.level_help_prepare), text(mask, R.id.mask_help_text));
        mask.findViewById(R.id.close_dialog_icon).performClick();

        briefing.findViewById(R.id.close_dialog_icon).performClick();
        assertFalse(briefing.isShowing());
    }

    @Test
    public void loadoutAmountsAndTotalsFollowTheLimits() {
        Dialog briefing = brief(openGrid(), 0);
        int red = app.getResources().getColor(R.color.red);
        int green = app.getResources().getColor(R.color.green);
        // A fresh profile loads 25 iron bombs into bay A by default.
        assertEquals("25", text(briefing, R.id.ordnance_A_amount));

        // Plus is ignored at the upper bound of 25 and on a bay with no bomb type, and an empty
        // bay shows a dash.
        briefing.findViewById(R.id.ordnance_A_plus).performClick();          // 25 is the most
        assertEquals("25", text(briefing, R.id.ordnance_A_amount));
        briefing.findViewById(R.id.ordnance_B_plus).performClick();          // an empty bay stays empty
        assertEquals("-", text(briefing, R.id.ordnance_B_amount));

        ((Spinner) briefing.findViewById(R.id.ordnance_B_type)).setSelection(1);
        // The spinner's selection listener runs only after the looper idles, and the bay then
        // shows 0.
        ShadowLooper.idleMainLooper();
        assertEquals("0", text(briefing, R.id.ordnance_B_amount));
        for (int i = 0; i < 6; i++) {
            briefing.findViewById(R.id.ordnance_B_plus).performClick();
        }
        // 25 + 6 = 31 iron bombs weigh 620 against the 600 limit and take 62 size against 60, so
        // both totals turn red and start is disabled.
        assertEquals("620", text(briefing, R.id.totalWeight));
        assertEquals(red, ((TextView) briefing.findViewById(R.id.totalWeight)).getCurrentTextColor());
        assertEquals(red, ((TextView) briefing.findViewById(R.id.totalSize)).getCurrentTextColor());
        assertFalse(briefing.findViewById(R.id.level_start_button).isEnabled());

        // Back at 30 bombs, 600 equals the limit and is accepted, so the weight limit is
        // inclusive.
        briefing.findViewById(R.id.ordnance_B_minus).performClick();
        assertEquals("600", text(briefing, R.id.totalWeight));
        assertEquals(green, ((TextView) briefing.findViewById(R.id.totalWeight)).getCurrentTextColor());
        assertTrue(briefing.findViewById(R.id.level_start_button).isEnabled());

        ((Spinner) briefing.findViewById(R.id.ordnance_A_type)).setSelection(0);
        ((Spinner) briefing.findViewById(R.id.ordnance_B_type)).setSelection(0);
        ShadowLooper.idleMainLooper();
        // With both bays set to the empty choice the load is zero, and start is disabled again.
        assertEquals("0", text(briefing, R.id.totalWeight));
        assertFalse(briefing.findViewById(R.id.level_start_button).isEnabled());
    }

    @Test
    public void startRefusesBadLoadsAndOtherwiseSavesPaysAndLaunches() {
        for (KLPlayerUpgrade upgrade : player.getUpgradeInventory()) {
            if (upgrade.id.equals("bmbfire")) {
                player.applyUpgrade(upgrade, 1L);
            }
        }
        LevelSelectorActivity grid = openGrid();
        Dialog briefing = brief(grid, 0);
        Button start = briefing.findViewById(R.id.level_start_button);

        ((Spinner) briefing.findViewById(R.id.ordnance_A_type)).setSelection(0);
        ShadowLooper.idleMainLooper();
        // performClick calls the listener even on a disabled button, so the start handler's own
        // checks are reached.
        start.performClick();
        assertEquals("Bomb bay is totally empty!", ShadowToast.getTextOfLatestToast());

        ((Spinner) briefing.findViewById(R.id.ordnance_A_type)).setSelection(2);  // incendiary
        ShadowLooper.idleMainLooper();
        for (int i = 0; i < 25; i++) {
            briefing.findViewById(R.id.ordnance_A_plus).performClick();
        }
        start.performClick();
        assertEquals("Aircraft is overloaded!", ShadowToast.getTextOfLatestToast());

        for (int i = 0; i < 20; i++) {
            briefing.findViewById(R.id.ordnance_A_minus).performClick();
        }
        // Twelve points fall 8 short of the price, so start is refused and the wisdom dialog
        // quotes the shortfall of 8.
        player.addWisdomPoints(12);
        start.performClick();                                                    // 5 x 4 = 20 points
        assertEquals("You don't have enough Wisdom Points for those bombs!", ShadowToast.getTextOfLatestToast());
        Dialog wisdom = ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.sale_wisdom_text_missing_watch, 8), text(wisdom, R.id.get_wisdom_text_watch));
        wisdom.findViewById(R.id.close_dialog_icon).performClick();

        player.addWisdomPoints(8);
        // With exactly 20 points the start goes through: the briefing closes, the points are
        // spent, 5 incendiary bombs in bay A are saved as the default loadout, and the game
        // activity is launched with level index 0.
        start.performClick();
        assertFalse(briefing.isShowing());
        assertEquals(0, player.getWisdomPointBalance());
        assertEquals("fire", player.getDefaultOrdnance().get(0).first);
        assertEquals(5, (int) player.getDefaultOrdnance().get(0).second);
        Intent launched = shadowOf(grid).getNextStartedActivity();
        assertEquals(KLGameActivity.class.getName(), launched.getComponent().getClassName());
        assertEquals(0, launched.getIntExtra(KLGameActivity.LEVEL_NUMBER, -1));
    }

    @Test
    public void gridShowsPendingCeremoniesOnResume() {
        winLevelZero();
        // Counts ceremonies before the grid opens; each one is shown as its own dialog on resume,
        // and closing the newest removes one from the pending list.
        int pending = app.getMedalAuthority().getPendingCeremonies().length;
        openGrid();
        assertEquals(pending, ShadowDialog.getShownDialogs().size());
        Dialog ceremony = ShadowDialog.getLatestDialog();
        assertTrue(text(ceremony, R.id.medal_reward).startsWith("Reward: "));
        ceremony.findViewById(R.id.close_dialog_icon).performClick();
        assertEquals(pending - 1, app.getMedalAuthority().getPendingCeremonies().length);
    }
}
