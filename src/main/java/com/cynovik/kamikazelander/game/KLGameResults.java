package com.cynovik.kamikazelander.game;

import com.cynovik.kamikazelander.models.Aircraft;
import com.cynovik.kamikazelander.models.Bomb;

/**
 * Collects per-level statistics and turns them into a score and 0 to 3 stars.
 */
public class KLGameResults {

    public static final String LOG_TAG = "LSD GameResults";

    // score limits for the stars
    private static final int[] STAR_LIMITS = { 5000, 9000, 9500 };

    // points for different reasons
    private static final int SCORE_LANDING = 5000;
    /**
     * Together with SCORE_LANDING these add up to a 10000-point maximum when every ratio reaches
     * 1.
     */
    private static final int SCORE_DESTROY = 2500;
    private static final int SCORE_ACCURACY = 2000;
    private static final int SCORE_TIME = 500;

    public final KLGameLevel level;
    public final long startTS;

    private int score;          // total score of the level
    private int numOfStars;     // number of stars achieved
    private int droppedBombs;   // number of bombs dropped
    private int hitBombs;       // number of hit bombs
    private int wastedBombs;    // number of bombs dropped to the ocean
    private int droppedBombWeight;  // total weight of all dropped bombs
    private boolean hasLanded;  // plane has landed successfully?
    private boolean registered; // has this level been saved and updated the user profile?
    private float remainingBuildingPoints;  // actual total remaining SP of the buildings
    private float builtBuildingPoints;  // total SP of all buildings
    private float landInitiationHeight;

    public KLGameResults( KLGameLevel lvl ) {
        level = lvl;
        startTS = System.currentTimeMillis();

        registered = false;
        hasLanded = false;
        builtBuildingPoints = 0;
        remainingBuildingPoints = 0;
        wastedBombs = 0;
        hitBombs = 0;
        droppedBombs = 0;
        droppedBombWeight = 0;
        // -1 means no landing has been initiated yet.
        landInitiationHeight = -1;
        score = 0;
        numOfStars = 0;
    }

    /**
     * Notifies the results holder that a bomb has been dropped.
     * @param bomb dropped bomb
     */
    @SuppressWarnings("unused")
    public void bombDropped( Bomb bomb ) {
        droppedBombs++;
        droppedBombWeight += bomb.getWeight();
    }

    /**
     * Notifies the results holder that a missile has hit a target.
     * @param missile missile that hit the target
     */
    @SuppressWarnings("unused")
    public void bombHit( Bomb missile ) {
        hitBombs++;
    }

    /**
     * Notifies the results holder that a bomb has been wasted.
     * @param bomb bomb that has been wasted
     */
    @SuppressWarnings("unused")
    public void bombWasted( Bomb bomb ) {
        wastedBombs++;
    }

    /** Returns total number of dropped bombs. */
    @SuppressWarnings("unused")
    public int getNumOfDroppedBombs() {
        return droppedBombs;
    }

    /** Returns total number of hit bombs. */
    @SuppressWarnings("unused")
    public int getNumOfHitBombs() {
        return hitBombs;
    }

    /**
     * Returns the actual number of stars this level achieved.
     * @return number of stars achieved
     */
    public int getNumOfStars() {
        return numOfStars;
    }

    /** Returns the total toughness of the buildings at the moment. */
    @SuppressWarnings("unused")
    public float getRemainingBuildingSP() {
        return remainingBuildingPoints;
    }

    /** Returns the actual score achieved in this level */
    public int getScore() {
        return score;
    }

    /** Returns the total toughness of all the buildings  */
    @SuppressWarnings("unused")
    public float getTotalBuildingSP() {
        return builtBuildingPoints;
    }

    /** Returns the total weight of all dropped missiles  */
    @SuppressWarnings("unused")
    public int getWeightOfDroppedBombs() {
        return droppedBombWeight;
    }

    /**
     * Has the result been registered in userdata yet?
     * @return true if the result has been registered
     */
    public boolean isRegistered() {
        return registered;
    }

    /**
     * Notifies results holder that the plane is landing.
     * Plane must be on the landing.
     * @param plane plane involved in the landing
     */
    public void landingInitiated( Aircraft plane ) {
        // Turns the plane's top coordinate into a height counted from the bottom of a 100-unit
        // range; a top of 30 gives 70.
        landInitiationHeight = KLGameEngine.MAX_VER_UNITS - plane.getTop();
    }

    /**
     * Notifies results holder that the plane has landed.
     * This means the success of the level.
     * @param plane plane involved in the landing
     */
    @SuppressWarnings("unused")
    public void planeLanded( Aircraft plane ) {
        hasLanded = true;
    }

    /**
     * Marks that the result has been registered in user profile.
     */
    public void register() {
        registered = true;
    }

    /**
     * Sets the actual total toughness of the buildings.
     * Usually set at the end of the level to determine what's the percentage of the buildings
     * destroyed.
     * @param SP actual toughness points
     */
    public void setActualBuildingSP( float SP ) {
        // Read together with the total: 200 total and 50 remaining give a destroy ratio of 0.75,
        // which is 1875 points.
        remainingBuildingPoints = SP;
    }

    /**
     * Sets the random total building toughness.
     * Usually called when the level is started.
     * @param SP toughness points available in the beginning
     */
    public void setTotalBuildingSP( float SP ) {
        builtBuildingPoints = SP;
    }

    /**
     * Public method for score calculations.
     * Several factors can come into the account regarding the evaluation of level achievements.
     * @return total points achieved
     */
    @SuppressWarnings({"PointlessBooleanExpression"})
    public int updateScore() {
        // get calculation input parameters
        float accuracyRatio = droppedBombs > 0 ? (float)hitBombs / (float)droppedBombs : 0f;
        // Both ratios become 0 instead of dividing by zero when no bomb was dropped or no building
        // points were set.
        float destroyRatio = builtBuildingPoints > 0
                ? ( builtBuildingPoints - remainingBuildingPoints ) / builtBuildingPoints : 0f;
        // Without a landing the score is at most 4500. That stays under the first star limit of
        // 5000, so no star is possible.
        float points = hasLanded ? SCORE_LANDING : 0;
        // Share of the altitude range still left when landing began. With ground 1, start 100 and
        // landing at 50.5, the ratio is 0.5, worth 250 points.
        float timeRatio = hasLanded
                ? ( landInitiationHeight - level.groundAltitude ) / ( level.planeStartAltitude - level.groundAltitude )
                : 0f;

        // destroy score
        points += SCORE_DESTROY * destroyRatio;

        // accuracy score
        points += SCORE_ACCURACY * accuracyRatio;

        // finishing time score
        points += ( SCORE_TIME * timeRatio );

        // save and return
        score = Math.round( points );

        // check for stars
        numOfStars = 0;
        // A limit must be exceeded, not just reached: exactly 5000 gives no star and 9200 gives 2.
        // The loop stops at the first limit not exceeded.
        for ( int s = 0; s < STAR_LIMITS.length && score > STAR_LIMITS[ s ]; s++ ) {
            numOfStars = s + 1;
        }

        return score;
    }

}
