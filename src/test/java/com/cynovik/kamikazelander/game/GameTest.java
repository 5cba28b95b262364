/*
 * Drives whole games of level 0 on a landscape 800 by 480 screen through GameHost, which builds
 * the game activity, hands the engine its surface and stands in for the metronome so that ticks
 * and taps run on the test thread. Each test reads engine fields by name, taps the sky or a
 * dashboard slot, ticks the engine, then checks the dialogs that ShadowDialog records and the
 * player profile that the application keeps. Every test but the first marks the walkthrough as
 * seen, so the start dialog comes up at once. The two tests that press Start get a real metronome
 * thread and end by stopping or leaving the game.
 */
package com.cynovik.kamikazelander.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.Pair;
import android.widget.ImageView;
import android.widget.TextView;

import com.cynovik.kamikazelander.KLApplication;
import com.cynovik.kamikazelander.R;
import com.cynovik.kamikazelander.models.Aircraft;
import com.cynovik.kamikazelander.models.AnimatedPatch;
import com.cynovik.kamikazelander.models.Bomb;
import com.cynovik.kamikazelander.models.Building;
import com.cynovik.kamikazelander.models.Explosion;
import com.cynovik.kamikazelander.player.KLMedalAuthority;
import com.cynovik.kamikazelander.player.KLPlayerProfile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;

/** A game from its start to its end. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land")
public class GameTest {

    /**
     * Robolectric builds a new application for each test, so every test starts from an empty
     * profile; the balances and counts asserted below are totals from zero.
     */
    private final KLApplication app = (KLApplication) RuntimeEnvironment.getApplication();
    /**
     * The same profile object the engine writes to, as the check on engine.getPlayerProfile() in
     * the second test shows.
     */
    private final KLPlayerProfile player = app.getPlayerProfile();

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    /**
     * Marking help version 1 as seen skips the seven-step walkthrough mask. run() then marks the
     * game running without a thread, so the test alone decides when each tick happens.
     */
    private GameHost startedGame(int level) {
        player.setSeenHelpVersion("game", 1);
        GameHost game = new GameHost(level);
        game.run();
        return game;
    }

    @Test
    public void surfaceCreationBuildsTheLevelAndStartsAfterTheWalkthrough() {
        // No help version is set here, so creating the surface shows the walkthrough mask before
        // the start dialog.
        GameHost game = new GameHost(0);
        // Creating the surface alone counts a started game, before the Start button is ever
        // pressed.
        assertEquals(1, player.getLevelStats(0).getStartedGames());
        assertEquals(3, ((Building[]) game.field("buildings")).length);
        Aircraft aircraft = game.field("aircraft");
        assertEquals(25, aircraft.getBombAmount(0));
        assertEquals(Aircraft.BAY_OPEN, aircraft.getBombBayStatus());

        Dialog mask = ShadowDialog.getLatestDialog();
        assertTrue(text(mask, R.id.mask_help_text).startsWith("[ 1 of 7 ]"));
        // One click on the mask layer per step; after the seventh the mask closes and records help
        // version 1 as seen.
        for (int step = 0; step < 7; step++) {
            mask.findViewById(R.id.fragment_mask_layer).performClick();
        }
        assertFalse(mask.isShowing());
        assertEquals(1, player.getSeenHelpVersion("game"));

        Dialog start = ShadowDialog.getLatestDialog();
        assertEquals("Training Field", text(start, R.id.game_level_title));
        start.findViewById(R.id.game_start_button).performClick();
        assertTrue(game.running());
        // Start launched a real metronome thread; stopping the game keeps it from ticking after
        // the test ends.
        game.engine.stopGame();
    }

    @Test
    public void ticksMoveTheModelsAndTapsDropSelectAndLand() {
        // Bay A gets one iron bomb and bay B five, so a single drop empties the active bay.
        ArrayList<Pair<String, Integer>> ordnance = new ArrayList<>();
        ordnance.add(new Pair<>("iron", 1));
        ordnance.add(new Pair<>("iron", 5));
        player.updateDefaultOrdnance(ordnance);
        GameHost game = startedGame(0);
        Aircraft aircraft = game.field("aircraft");
        ArrayList<Bomb> bombs = game.field("bombs");
        float planeX = aircraft.getBounds().left;

        // The first tap on the sky drops the only bomb in bay A, so bay A is left at 0.
        game.tapSky();
        assertEquals(1, bombs.size());
        assertEquals(0, aircraft.getBombAmount(0));
        float bombY = bombs.get(0).getBottom();
        // One tick moves the plane right and the bomb down, since y grows downward.
        game.engine.tick();
        assertTrue(aircraft.getBounds().left > planeX);
        assertTrue(bombs.get(0).getBottom() > bombY);

        TextView message = game.activity.findViewById(R.id.game_message);
        // Right after a drop the bay is busy reloading, so a second tap drops nothing and only
        // shows this message.
        game.tapSky();
        assertEquals("Bomb Bay is not open", message.getText().toString());
        // Thirty ticks let the reload end; the tap after them still fails because bay A is empty.
        for (int t = 0; t < 30; t++) {
            game.engine.tick();
        }
        game.tapSky();
        assertEquals("Bomb is not available", message.getText().toString());
        assertEquals(1, game.engine.getPlayerProfile().getLevelStats(0).getStartedGames());

        // Slots 2 to 4 are bays A to C, so slot 3 makes bay B, index 1, the active one.
        game.tapSlot(3);
        assertEquals(1, aircraft.getActiveBombSlot());
        game.tapSlot(4);                      // bay C is not fitted to this aircraft
        assertEquals(1, aircraft.getActiveBombSlot());

        // Slot 1 schedules the landing instead of dropping; the game keeps running.
        game.tapSlot(1);
        assertTrue((boolean) game.field("landingScheduled"));
        assertEquals("Landing scheduled.", message.getText().toString());
    }

    @Test
    public void everyPartOfAFrameDraws() {
        GameHost game = startedGame(0);
        game.tapSky();
        ArrayList<Explosion> explosions = game.field("explosions");
        // Ticks for at most 300 frames until the one dropped bomb has hit and left an explosion,
        // so the draw calls below cover every kind of model.
        for (int t = 0; t < 300 && explosions.isEmpty(); t++) {
            game.engine.tick();
        }
        assertFalse(explosions.isEmpty());
        // The dashboard is drawn to a bitmap as wide as the control area.
        Bitmap dashboard = game.engine.renderDashboard();
        assertEquals((int) game.field("controlAreaWidth"), dashboard.getWidth());
        // The frame has no asserts of its own: the test passes as long as none of these draw calls
        // throws.
        Canvas canvas = new Canvas(Bitmap.createBitmap(800, 480, Bitmap.Config.ARGB_8888));
        for (Building building : (Building[]) game.field("buildings")) {
            building.draw(canvas);
        }
        ((Aircraft) game.field("aircraft")).draw(canvas);
        for (Explosion explosion : explosions) {
            explosion.draw(canvas);
        }
        for (AnimatedPatch fireball : (ArrayList<AnimatedPatch>) game.field("fireballs")) {
            fireball.draw(canvas);
        }
    }

    @Test
    public void destroyingEveryBuildingSchedulesTheLanding() {
        GameHost game = startedGame(0);
        Aircraft aircraft = game.field("aircraft");
        Building[] buildings = game.field("buildings");
        int ticks = 0;
        // Drops a bomb whenever the bay is open and ticks, at most 2000 times, until the engine
        // schedules the landing by itself.
        while (!(boolean) game.field("landingScheduled") && ticks++ < 2000) {
            if (aircraft.getBombBayStatus() == Aircraft.BAY_OPEN) {
                game.tapSky();
            }
            game.engine.tick();
        }
        for (Building building : buildings) {
            assertEquals(0f, building.getCurrentSP(), 0f);
        }
        assertTrue((boolean) game.field("noMoreBuildings"));
        // Once every building is gone, the landing is only scheduled; the game goes on until the
        // plane is down.
        assertTrue(game.running());
    }

    @Test
    public void landingEndsTheGameScoresAndSavesIt() {
        GameHost game = startedGame(0);
        // Lands at once with no bomb dropped, so accuracy shows N/A, destruction 0.00 % and the
        // score 5500 earns one star.
        game.tapSlot(1);
        // The 5000 tick cap keeps a stuck game from hanging the test.
        game.tickUntilStopped(5000);
        Aircraft aircraft = game.field("aircraft");
        assertEquals(Aircraft.MODE_LANDED, aircraft.getMode());

        Dialog end = ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.game_result_success_title), text(end, R.id.game_end_title));
        assertEquals(app.getString(R.string.game_reward_full, 200, 3), text(end, R.id.game_end_rewards));
        assertEquals("N/A", text(end, R.id.game_accuracy));
        assertEquals("0.00 %", text(end, R.id.game_destruction));
        assertEquals("5500", text(end, R.id.game_score));
        assertEquals(R.drawable.level_stars_1,
                shadowOf(((ImageView) end.findViewById(R.id.game_stars)).getDrawable()).getCreatedFromResId());

        assertEquals(1, player.getLevelStats(0).getWonGames());
        assertEquals(5500, player.getLevelStats(0).getBestGameScore());
        // 0 marks level 0 as the last completed one; a crash leaves this at -1.
        assertEquals(0, player.getLastCompletedLevel());
        assertEquals(KLMedalAuthority.GRADE_BRONZE,
                app.getMedalAuthority().getPlayerMedal(KLMedalAuthority.MEDAL_ID_HIGHSCORE).getGrade());
        // First landing rewards; bronze high score and level completion medals; gold for the
        // fewest bombs (none), which credits the bronze, silver and gold rewards at once.
        assertEquals(200 + 100 + 100 + (100 + 250 + 500), player.getWisdomPointBalance());
        // Metal coins add up the same way: 3 for the landing, 1 each for the two bronze medals,
        // and 1 + 3 + 5 for minimum bombs, 14 in all; the wisdom sum above is 1250.
        assertEquals(3 + 1 + 1 + (1 + 3 + 5), player.getMetalCoinBalance());

        // Closing the end dialog finishes the activity.
        end.findViewById(R.id.game_close_button).performClick();
        assertTrue(game.activity.isFinishing());
    }

    @Test
    public void crashingEndsTheGameWithoutStars() {
        GameHost game = startedGame(0);
        // With no tap, the scheduled landing never comes and the plane flies on until it crashes;
        // 10000 ticks is only a cap.
        game.tickUntilStopped(10000);
        Aircraft aircraft = game.field("aircraft");
        assertEquals(Aircraft.MODE_EXPLODED, aircraft.getMode());

        Dialog end = ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.game_result_failure_title), text(end, R.id.game_end_title));
        // A crash earns only 10 wisdom points and no metal coins, and the end dialog has no star
        // image.
        assertEquals(app.getString(R.string.game_reward_wisdom, 10), text(end, R.id.game_end_rewards));
        assertNull(end.findViewById(R.id.game_stars));
        assertEquals(0, player.getLevelStats(0).getWonGames());
        // A crash counts as a completed game but not a won one, and no level is marked completed.
        assertEquals(1, player.getLevelStats(0).getCompletedGames());
        assertEquals(-1, player.getLastCompletedLevel());
        assertEquals(10, player.getWisdomPointBalance());

        // The close icon on the end dialog also finishes the activity.
        end.findViewById(R.id.close_dialog_icon).performClick();
        assertTrue(game.activity.isFinishing());
    }

    @Test
    public void aCrashIntoABuildingOnTheGroundEndsTheGameOnce() {
        GameHost game = startedGame(0);
        Aircraft aircraft = game.field("aircraft");
        // Puts the plane inside the first house, on the ground, so a single tick must crash it.
        aircraft.setBottomLeft(26, 90);                                      // in the first house, on the ground
        // Counting the dialogs shown so far lets the check below prove that exactly one more, the
        // end dialog, appears.
        int dialogs = ShadowDialog.getShownDialogs().size();
        game.tickUntilStopped(1);
        assertEquals(Aircraft.MODE_EXPLODED, aircraft.getMode());
        assertEquals(dialogs + 1, ShadowDialog.getShownDialogs().size());
        // The 10 crash points are paid once, so the game is not ended twice.
        assertEquals(10, player.getWisdomPointBalance());
    }

    @Test
    public void aSurfaceCreatedAgainKeepsTheGameAndPausesIt() {
        GameHost game = startedGame(0);
        Aircraft aircraft = game.field("aircraft");
        // Drops one bomb and ticks, so there is live state the second surface creation must keep.
        game.tapSky();
        game.engine.tick();
        // A second surfaceCreated, as on a return to the app, pauses the game and shows the pause
        // dialog but keeps the aircraft and the bomb in flight.
        game.createSurface();
        assertFalse(game.running());
        assertSame(aircraft, game.field("aircraft"));
        assertEquals(1, ((ArrayList<Bomb>) game.field("bombs")).size());
        // Stay resumes the very same game.
        ShadowDialog.getLatestDialog().findViewById(R.id.app_stay_button).performClick();
        assertTrue(game.running());
        game.engine.stopGame();
    }

    @Test
    public void backPausesAndStayGoesOnWithTheSameGame() throws InterruptedException {
        player.setSeenHelpVersion("game", 1);
        GameHost game = new GameHost(0);
        // Pressing Start here launches a real metronome thread, unlike run().
        ShadowDialog.getLatestDialog().findViewById(R.id.game_start_button).performClick();
        KLMetronome first = game.field("metronome");
        Aircraft aircraft = game.field("aircraft");

        game.activity.onBackPressed();
        assertFalse(game.running());
        // Back must stop the thread: it is given up to 2 seconds to end before it is checked.
        first.join(2000);
        assertFalse(first.isAlive());
        Dialog pause = ShadowDialog.getLatestDialog();
        pause.findViewById(R.id.app_stay_button).performClick();
        assertFalse(pause.isShowing());
        assertTrue(game.running());
        // Stay starts a fresh metronome, since the stopped thread cannot run again, and keeps the
        // same aircraft.
        assertNotSame(first, game.field("metronome"));
        assertSame(aircraft, game.field("aircraft"));

        game.activity.onBackPressed();
        pause = ShadowDialog.getLatestDialog();
        // Closing the pause dialog with its icon resumes the game just as Stay does.
        pause.findViewById(R.id.close_dialog_icon).performClick();
        assertTrue(game.running());

        game.activity.onBackPressed();
        pause = ShadowDialog.getLatestDialog();
        // Leave finishes the activity and leaves the game stopped.
        pause.findViewById(R.id.app_leave_button).performClick();
        assertTrue(game.activity.isFinishing());
        assertFalse(game.running());
    }
}
