/*
 * Grades medals from game results registered straight into the player profile, without playing:
 * each test opens a level 0 game only to get an engine that bombs can be built for, then fills
 * KLGameResults with set counts of drops, hits and a landing. After each registration the tests
 * read the medal authority's stored medals, its queue of pending ceremonies and the serialized
 * forms of both. Games add up within a test, so each assert depends on every game registered
 * before it.
 */
package com.cynovik.kamikazelander.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.cynovik.kamikazelander.KLApplication;
import com.cynovik.kamikazelander.models.Bomb;
import com.cynovik.kamikazelander.player.KLMedalAuthority;
import com.cynovik.kamikazelander.player.KLPlayerMedal;
import com.cynovik.kamikazelander.player.KLPlayerProfile;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** Medal grading from game results, the ceremony queue, and the stored forms. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land")
public class MedalTest {

    private final KLApplication app = (KLApplication) RuntimeEnvironment.getApplication();
    private final KLPlayerProfile player = app.getPlayerProfile();
    private final KLMedalAuthority authority = app.getMedalAuthority();
    private KLGameEngine engine;

    @Before
    public void startGame() {
        // Skips the walkthrough; the engine is the only thing kept from this game.
        player.setSeenHelpVersion("game", 1);
        engine = new GameHost(0).engine;
    }

    /** Registers a game on the level, with every building destroyed and the bombs given. */
    private KLGameResults play(int level, boolean landed, int dropped, int hits) {
        // Every building is counted as destroyed, since only the total SP is set and no actual SP;
        // with no landing the game counts as a crash.
        KLGameResults results = new KLGameResults(new KLGameLevel(app, level));
        results.setTotalBuildingSP(100);
        Bomb bomb = new Bomb(0, 0, app.getBombModel("iron"), engine);
        for (int i = 0; i < dropped; i++) {
            // The same bomb object is passed for every drop and hit; only the counts matter here.
            results.bombDropped(bomb);
        }
        for (int i = 0; i < hits; i++) {
            results.bombHit(bomb);
        }
        if (landed) {
            results.planeLanded(null);
        }
        // Medals are graded only on registration; the results are returned so a test can ask about
        // a single game.
        player.registerGameResults(results);
        return results;
    }

    private int grade(String medal) {
        KLPlayerMedal stored = authority.getPlayerMedal(medal);
        // A medal never earned has no stored form and counts as GRADE_NONE.
        return stored == null ? KLMedalAuthority.GRADE_NONE : stored.getGrade();
    }

    @Test
    public void eachMedalIsGradedByItsLimits() {
        // First game: 4 bombs, all hitting, and a landing, which earns 2 stars.
        KLGameResults first = play(0, true, 4, 4);
        assertEquals(2, first.getNumOfStars());
        assertEquals(KLMedalAuthority.GRADE_SILVER, grade(KLMedalAuthority.MEDAL_ID_HIGHSCORE));
        assertEquals(KLMedalAuthority.GRADE_BRONZE, grade(KLMedalAuthority.MEDAL_ID_LEVELCOMPLETION));
        assertEquals(KLMedalAuthority.GRADE_NONE, grade(KLMedalAuthority.MEDAL_ID_LEVELREPLAY));
        assertEquals(KLMedalAuthority.GRADE_GOLD, grade(KLMedalAuthority.MEDAL_ID_MINBOMBS));     // fewer is better
        assertEquals(KLMedalAuthority.GRADE_NONE, grade(KLMedalAuthority.MEDAL_ID_NOWASTE));     // under 5 bombs
        assertEquals(KLMedalAuthority.GRADE_NONE, grade(KLMedalAuthority.MEDAL_ID_TOTALBOMBS));
        assertEquals(KLMedalAuthority.GRADE_NONE, grade(KLMedalAuthority.MEDAL_ID_TOTALSTARS));

        // 8 hits of 10 bombs is 80 %, enough for silver, while the best minimum-bombs grade stays
        // gold.
        play(0, true, 10, 8);                                  // 80 % of 10 bombs hit
        assertEquals(KLMedalAuthority.GRADE_SILVER, grade(KLMedalAuthority.MEDAL_ID_NOWASTE));
        assertEquals(KLMedalAuthority.GRADE_GOLD, grade(KLMedalAuthority.MEDAL_ID_MINBOMBS));    // not lowered
        // The stored best high score is the better of the two games, checked to within one point.
        assertEquals(9431f, authority.getPlayerMedal(KLMedalAuthority.MEDAL_ID_HIGHSCORE).getBest(), 1f);

        // Iron bombs weigh 20 units each (4 weigh 80 in the score test), so 50 of them weigh 1000.
        KLGameResults crash = play(0, false, 50, 0);           // a third game, 1000 units of bombs
        // Without a landing, the game earns neither the level completion nor the minimum bombs
        // medal.
        assertNull(authority.levelCompletedMedal(crash));
        assertNull(authority.minimumBombsMedal(crash));
        // A third game on the same level earns replay bronze, and the total bombs, 4 + 10 + 50 =
        // 64 weighing 1280 units, earn total bombs bronze.
        assertEquals(KLMedalAuthority.GRADE_BRONZE, grade(KLMedalAuthority.MEDAL_ID_LEVELREPLAY));
        assertEquals(KLMedalAuthority.GRADE_BRONZE, grade(KLMedalAuthority.MEDAL_ID_TOTALBOMBS));
        assertEquals("Dropped 1.3 tonnes of bombs.",
                authority.getMedalCitation(authority.getPlayerMedal(KLMedalAuthority.MEDAL_ID_TOTALBOMBS)));
        assertEquals("Hit with 80% of at least 5 bombs.",
                authority.getMedalCitation(authority.getPlayerMedal(KLMedalAuthority.MEDAL_ID_NOWASTE)));

        // Level 1 won with no bombs gives 1 best star, which with level 0's best of 2 makes 3.
        play(1, true, 0, 0);                                   // 2 + 1 best stars on two levels
        assertEquals(1, player.getLastCompletedLevel());
        assertEquals(KLMedalAuthority.GRADE_BRONZE, grade(KLMedalAuthority.MEDAL_ID_TOTALSTARS));
    }

    @Test
    public void anUpgradeWhileTheCeremonyIsPendingMergesItsRewards() throws Exception {
        // The balance is taken after the first win so that only the later medals show in the
        // difference.
        play(0, true, 0, 0);
        int wisdom = player.getWisdomPointBalance();
        play(0, true, 0, 0);
        play(0, true, 0, 0);                                   // third win: level completion silver
        assertEquals(KLMedalAuthority.GRADE_SILVER, grade(KLMedalAuthority.MEDAL_ID_LEVELCOMPLETION));
        // 250 is the silver reward for level completion and 100 the bronze for replaying a level.
        assertEquals(wisdom + 250 + 100, player.getWisdomPointBalance());   // silver, and replay bronze

        String queued = "";
        for (KLMedalAuthority.MedalCeremonyData ceremony : authority.getPendingCeremonies()) {
            queued += ceremony.serialize() + " ";
        }
        // Level completion, upgraded while its ceremony was still pending, is queued once with
        // bronze and silver merged: 100 + 250 wisdom and 1 + 3 coins. Minimum bombs holds 100 +
        // 250 + 500 and 1 + 3 + 5 the same way.
        assertEquals("HiSc:100:1 LeCo:350:4 MiBo:850:9 LeRe:100:1 ", queued);

        KLPlayerMedal medal = authority.getPlayerMedal(KLMedalAuthority.MEDAL_ID_LEVELCOMPLETION);
        // A medal rebuilt from its serialized data has the same id, grade and best.
        KLPlayerMedal reread = new KLPlayerMedal(medal.getSerializedData());
        assertEquals(medal.getID(), reread.getID());
        assertEquals(medal.getGrade(), reread.getGrade());
        assertEquals(medal.getBest(), reread.getBest(), 0f);
        // A fresh authority reads the stored medal back, with a best of 3 for the three wins.
        assertEquals(3, new KLMedalAuthority(app).getPlayerMedal(KLMedalAuthority.MEDAL_ID_LEVELCOMPLETION).getBest(), 0f);
    }

    @Test
    public void winningTheLastLevelIsRegisteredAndGraded() {
        // 50 bombs at 20 units each weigh 1000, enough alone for total bombs bronze.
        play(23, true, 50, 50);
        assertEquals(23, player.getLastCompletedLevel());
        assertEquals(1, player.getLevelStats(23).getWonGames());
        assertEquals(KLMedalAuthority.GRADE_BRONZE, grade(KLMedalAuthority.MEDAL_ID_TOTALBOMBS));
    }
}
