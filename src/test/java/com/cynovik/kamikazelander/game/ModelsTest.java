/*
 * Checks the rules of the game models one at a time on objects built directly, outside a running
 * game: an aircraft of model a, iron bombs, houses and explosions, each ticked by hand at 40 ticks
 * per second. A level 0 game is opened first only so that the models have an engine and the score
 * checks have a level descriptor. The ground sits at 90 in these tests and y grows downward, so a
 * larger bottom is lower.
 */
package com.cynovik.kamikazelander.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.PointF;

import com.cynovik.kamikazelander.KLApplication;
import com.cynovik.kamikazelander.models.Aircraft;
import com.cynovik.kamikazelander.models.Bomb;
import com.cynovik.kamikazelander.models.Building;
import com.cynovik.kamikazelander.models.Explosion;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The rules of the aircraft, its bombs, the buildings and the score. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land")
public class ModelsTest {

    private final KLApplication app = (KLApplication) RuntimeEnvironment.getApplication();
    private KLGameEngine engine;

    @Before
    public void startGame() {
        app.getPlayerProfile().setSeenHelpVersion("game", 1);
        engine = new GameHost(0).engine;
    }

    private Aircraft kestrel() {
        // Starts high above the ground at (2, 10).
        return new Aircraft(new PointF(2, 10), app.getAircraftModel("a"), engine);
    }

    private Bomb ironBomb(float left, float bottom) {
        Bomb bomb = new Bomb(0, 0, app.getBombModel("iron"), engine);
        bomb.setBottomLeft(left, bottom);
        return bomb;
    }

    @Test
    public void loadingBombsKeepsToSizeWeightAndSlotLimits() {
        Aircraft aircraft = kestrel();
        // Slot 2 is bay C, which this aircraft lacks, so nothing is loaded.
        assertEquals(0, aircraft.loadBombs(2, app.getBombModel("iron"), 5));      // no third bay
        // Asked for 30, the bay takes only its limit of 25.
        assertEquals(25, aircraft.loadBombs(0, app.getBombModel("iron"), 30));    // 25 per bay
        assertEquals(0, aircraft.getActiveBombSlot());
        // Bay A already holds iron, so no fire bomb goes in beside it.
        assertEquals(0, aircraft.loadBombs(0, app.getBombModel("fire"), 1));      // one type per bay
        // The 25 iron bombs leave 100 units of weight, room for only 3 of the 10 fire bombs;
        // loading a second bay does not change the active slot.
        assertEquals(3, aircraft.loadBombs(1, app.getBombModel("fire"), 10));     // 100 weight left
        assertEquals(0, aircraft.getActiveBombSlot());
        assertEquals(3, aircraft.getBombAmount(1));
    }

    @Test
    public void releasingABombStartsTheReload() {
        Aircraft aircraft = kestrel();
        aircraft.loadBombs(0, app.getBombModel("iron"), 2);
        assertNull(aircraft.releaseBomb());                                         // bay still closed
        aircraft.openBombBay();
        Bomb bomb = aircraft.releaseBomb();
        assertNotNull(bomb);
        // An iron bomb is 3 units tall, so its centre sits 1.5 below the plane's bottom, centred
        // under the plane.
        assertEquals(aircraft.getBottom() + 1.5f, bomb.getBounds().centerY(), 1e-4f);  // half its height below
        assertEquals(aircraft.getBounds().centerX(), bomb.getBounds().centerX(), 1e-4f);
        assertEquals(1, aircraft.getBombAmount(0));
        assertEquals(Aircraft.BAY_BUSY, aircraft.getBombBayStatus());
        assertNull(aircraft.releaseBomb());
        // While reloading, neither toggling nor opening the bay changes its BAY_BUSY status.
        aircraft.toggleBombBay();                                                  // closed while reloading
        aircraft.toggleBombBay();
        assertEquals(Aircraft.BAY_BUSY, aircraft.getBombBayStatus());
        aircraft.toggleBombBay();
        aircraft.openBombBay();
        assertEquals(Aircraft.BAY_BUSY, aircraft.getBombBayStatus());
        // Twenty ticks at 40 ticks per second make the 0.5 s reload, after which the bay is open
        // again.
        for (int t = 0; t < 20; t++) {                                             // 0.5 s at 40 TPS
            aircraft.tick(40);
        }
        assertEquals(Aircraft.BAY_OPEN, aircraft.getBombBayStatus());
        assertNotNull(aircraft.releaseBomb());
    }

    @Test
    public void landingTouchesDownRunsOutAndStops() {
        Aircraft aircraft = kestrel();
        // The plane drops straight to 75, 15 above the ground at 90.
        aircraft.initiateLanding();
        assertEquals(Aircraft.MODE_LANDING_AIR, aircraft.getMode());
        assertEquals(75f, aircraft.getBottom(), 1e-4f);                       // 15 above the ground
        // It must sink 15 over 40 units of flight at 0.75 per tick, 53.33 ticks, so it sinks 15 /
        // 53.33 = 0.28125 per tick.
        assertEquals(15f / (40f / 0.75f), aircraft.getSpeedY(), 1e-4f);       // over 40 units
        // On touchdown the bottom is set to the ground at 90.
        aircraft.touchDown();
        assertEquals(Aircraft.MODE_LANDING_GROUND, aircraft.getMode());
        assertEquals(90f, aircraft.getBottom(), 1e-4f);
        float start = aircraft.getBounds().left;
        int mode = Aircraft.MODE_LANDING_GROUND;
        // After ten ticks of run-out the plane is still rolling, but slower than its flying speed
        // of 0.75.
        for (int t = 0; t < 10; t++) {
            mode = aircraft.tick(40);
        }
        assertEquals(Aircraft.MODE_LANDING_GROUND, mode);
        assertTrue(aircraft.getSpeedX() < 0.75f);
        // Ticks until the run-out ends; the plane stops at speed 0 after rolling at least 20
        // units.
        while (mode != Aircraft.MODE_LANDED) {
            mode = aircraft.tick(40);
        }
        assertEquals(0f, aircraft.getSpeedX(), 0f);
        assertTrue(aircraft.getBounds().left - start >= 20f);
    }

    @Test
    public void turningReversesAndDives() {
        Aircraft aircraft = kestrel();
        float bottom = aircraft.getBottom();
        // A turn reverses the speed from 0.75 to -0.75 and dives the plane 8 units.
        aircraft.turn();
        assertEquals(-0.75f, aircraft.getSpeedX(), 1e-4f);
        assertEquals(bottom + 8f, aircraft.getBottom(), 1e-4f);
    }

    @Test
    public void bombsFallFasterUpToTheirLimitAndSlowTowardsTheWind() {
        Bomb bomb = ironBomb(50, 20);
        // Flies with the plane's 0.75 sideways speed and starts with no fall speed.
        bomb.setSpeed(0.75f, 0);
        bomb.initTPS(40);
        bomb.tick(40);
        float first = bomb.getSpeedY();
        // The first tick adds 3 / 40 and damps by 0.2 / 40: 0.995 × 0.075 = 0.074625.
        assertEquals((1 - 0.2f / 40) * (3f / 40), first, 1e-6f);
        // After 200 ticks the fall speed is capped at 1 per tick, 40 units per second.
        for (int t = 0; t < 200; t++) {
            bomb.tick(40);
        }
        assertEquals(1f, bomb.getSpeedY(), 1e-6f);                             // 40 per second
        assertTrue(bomb.getSpeedX() < 0.75f);                                  // drag towards no wind
    }

    @Test
    public void hitsDestroyStoreysAndPassTheLeftover() {
        // A house of 3 storeys stands from x 20 on the ground at 90, with 65 SP and 15 units in
        // all.
        Building house = new Building(new PointF(20, 90), 3, app.getBuildingModel("house"), engine);
        assertEquals(30f + 20f + 15f, house.getCurrentSP(), 0f);
        assertEquals(15f, house.getHeight(), 0f);

        Bomb bomb = ironBomb(25, 77);                                          // in the top storey
        assertTrue(house.checkHit(bomb));
        // 40 destroys the 15 point roof; the leftover 25 destroys the 20 point storey below it,
        // and its leftover 5 hits the base.
        assertEquals(25f, house.getCurrentSP(), 0f);
        // Only the base is left, 6 units tall.
        assertEquals(6f, house.getHeight(), 1e-4f);

        // At x 60 the bomb is past the house's right side, so it misses.
        bomb.setBottomLeft(60, 77);
        assertFalse(house.checkHit(bomb));
    }

    @Test
    public void explosionsBurnTheStoreysTheyTouch() {
        Building house = new Building(new PointF(20, 90), 2, app.getBuildingModel("house"), engine);
        // A blast at the foot of a 2-storey house; one tick lets it grow before it is checked
        // against the storeys.
        Explosion blast = new Explosion(ironBomb(25, 90));
        blast.tick(40);
        assertTrue(house.checkBurn(blast));
        float before = house.getCurrentSP();
        house.tick(40);
        assertTrue(house.getCurrentSP() < before);
        // Kept burning, the storeys burn down one after the other and nothing is left.
        for (int t = 0; t < 2000 && house.getCurrentSP() > 0; t++) {
            house.checkBurn(blast);
            house.tick(40);
        }
        assertEquals(0f, house.getCurrentSP(), 0f);
    }

    @Test
    public void aFallingStoreyCrushesTheOneBelow() {
        Building house = new Building(new PointF(20, 90), 3, app.getBuildingModel("house"), engine);
        // At bottom 86 the bomb hits the base, leaving 10 of the storey above's 20 SP and the
        // roof's 15, 25 in all.
        assertTrue(house.checkHit(ironBomb(25, 86)));   // base: 40 on 30, then 10 on the storey above
        assertEquals(10f + 15f, house.getCurrentSP(), 0f);
        // 200 ticks let the unsupported storeys fall to the ground.
        for (int t = 0; t < 200; t++) {
            house.tick(40);
        }
        // The storey above the base fell to the ground and broke; the roof fell onto the ground.
        assertEquals(90f, house.getBottom(), 0f);
        // What stands is 4 units tall, resting on the ground, with some SP under the roof's 15.
        assertEquals(90f - 4f, house.getTop(), 1e-4f);
        assertTrue(house.getCurrentSP() > 0f && house.getCurrentSP() < 15f);
    }

    @Test
    public void aRoofBrokenByItsFallLeavesTheStoreyBelowOnTop() {
        // A 7-storey house; the bombs hit the four storeys just below the roof, from the top down.
        Building house = new Building(new PointF(20, 90), 7, app.getBuildingModel("house"), engine);
        // The four storeys under the roof, top down: each hit passes its leftover down, and the
        // last leaves the first storey above the base barely standing.
        for (float bottom : new float[] {63, 68, 73, 78}) {
            assertTrue(house.checkHit(ironBomb(25, bottom)));
        }
        for (int t = 0; t < 200; t++) {
            house.tick(40);
        }
        // The roof fell 20 units and broke, and so did the storey it fell onto: the base is left.
        assertEquals(6f, house.getHeight(), 1e-4f);
        // Some SP is left, under the base's 30.
        assertTrue(house.getCurrentSP() > 0f && house.getCurrentSP() < 30f);
    }

    @Test
    public void scoreAddsLandingDestructionAccuracyAndTimeAndStarsNeedMoreThanTheLimits() {
        KLGameLevel level = engine.getLevelDescriptor();
        KLGameResults crashed = new KLGameResults(level);
        // No actual SP is set, so all 200 SP count as destroyed: 2500 points. A crash earns no
        // stars.
        crashed.setTotalBuildingSP(200);
        assertEquals(2500, crashed.updateScore());                         // all destroyed
        assertEquals(0, crashed.getNumOfStars());

        KLGameResults results = new KLGameResults(level);
        Aircraft aircraft = kestrel();
        aircraft.loadBombs(0, app.getBombModel("iron"), 4);
        for (int i = 0; i < 4; i++) {
            // The bay status is set by hand around each release, so no reload has to pass between
            // the four drops.
            aircraft.setBombBayStatus(Aircraft.BAY_OPEN);
            Bomb bomb = aircraft.releaseBomb();
            aircraft.setBombBayStatus(Aircraft.BAY_CLOSED);
            results.bombDropped(bomb);
            // The first bomb misses and the other three hit, 3 of 4.
            if (i > 0) {
                results.bombHit(bomb);
            }
        }
        results.setTotalBuildingSP(200);
        results.setActualBuildingSP(50);
        // Landing starts from the plane's start height.
        results.landingInitiated(aircraft);                                 // from the start height
        results.planeLanded(aircraft);
        // 150 of 200 SP destroyed is 75 % of 2500, 1875. The full score below, 10000, leaves 2000
        // for full accuracy, so 3 hits of 4 is 1500. The rest is 5000 for landing and 500.
        assertEquals(5000 + 1875 + 1500 + 500, results.updateScore());
        assertEquals(1, results.getNumOfStars());
        // Four iron bombs of 20 units each.
        assertEquals(80, results.getWeightOfDroppedBombs());

        results.setActualBuildingSP(0);
        // A fifth hit with no bomb brings the hits to 4 of 4; with every building gone the score
        // reaches 10000 and 3 stars.
        results.bombHit(null);
        assertEquals(10000, results.updateScore());
        assertEquals(3, results.getNumOfStars());

        KLGameResults bare = new KLGameResults(level);
        // This plane is already on the ground at 90 when the landing starts, and no bomb or
        // building is counted.
        bare.landingInitiated(new Aircraft(new PointF(2, 90), app.getAircraftModel("a"), engine));
        bare.planeLanded(null);
        // The bare landing scores 5000 but earns no star, because no limit is passed.
        assertEquals(5000, bare.updateScore());                             // a limit must be passed
        assertEquals(0, bare.getNumOfStars());
    }
}
