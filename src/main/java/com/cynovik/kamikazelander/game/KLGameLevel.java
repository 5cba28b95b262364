/*
 * Loads one level's configuration through ModelParams, using keys prefixed "level_<n>_". For
 * example, level 3 reads "level_3_title", "level_3_windForce" and so on. The title is required,
 * and a level without one throws. Every other value falls back to a default.
 */
package com.cynovik.kamikazelander.game;

import android.content.Context;

import com.cynovik.kamikazelander.models.ModelParams;

public class KLGameLevel extends ModelParams {

    public static final String LOG_TAG = "LSD GameLevel";

    public static final String LEVEL_PREFIX = "level";
    public static final String LEVEL_TITLE = "title";

    public final String designVariant;
    public final String levelTitle;
    public final float groundAltitude;
    public final float planeStartAltitude;
    public final float windForce;
    public final float gravity;

    public final int levelNumber;
    public final int buildingCount;
    public final String[] buildingType;
    public final int[] buildingHeight;
    public final int[] buildingOffset;

    public KLGameLevel( Context context, int level ) {
        super( context );

        levelNumber = level;

        String levelHeader = LEVEL_PREFIX + "_" + Integer.toString( level ) + "_";

        levelTitle = readStringParam( levelHeader + LEVEL_TITLE, null );
        if ( levelTitle == null ) {
            throw new RuntimeException( "Level #" + level + " is not defined." );
        }

        // Buildings default to none: a count of 0 and null arrays for type, height and offset.
        buildingCount = readIntegerParam( levelHeader + "buildingCount", 0 );
        buildingType = readStringArrayParam( levelHeader + "buildingType", null );
        buildingHeight = readIntegerArrayParam( levelHeader + "buildingHeight", null );
        buildingOffset = readIntegerArrayParam( levelHeader + "buildingOffset", null );

        // Defaults are design variant "a", ground altitude 1, plane start altitude 100, no wind
        // and gravity 3.
        designVariant = readStringParam( levelHeader + "designVariant", "a" );
        groundAltitude = readFloatParam( levelHeader + "groundAltitude", 1f );
        planeStartAltitude = readFloatParam( levelHeader + "planeStartAltitude", 100f );
        windForce = readFloatParam( levelHeader + "windForce", 0 );
        gravity = readFloatParam( levelHeader + "gravity", 3f );
    }

}
