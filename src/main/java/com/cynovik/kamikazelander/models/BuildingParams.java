/*
 * Reads the tuning values of one building type from the app's Android resources, each under a name
 * built as "building_" + id + "_" + field, so for id "tower" the width comes from
 * "building_tower_width". Every value goes through the lookup helpers inherited from ModelParams,
 * which return the given default when no resource of that name exists. The resulting object is
 * read-only and supplies the storey heights, structural points and resistances used to build and
 * damage buildings.
 */
package com.cynovik.kamikazelander.models;

import android.content.Context;

/************************************************************
 ** Simple access to model config params
 ************************************************************/
public class BuildingParams extends ModelParams {
    /******************************************************************************************************************
     * Constants
     *****************************************************************************************************************/
    /** parameter name prefix */               public static final String PREFIX = "building";

    /******************************************************************************************************************
     * Attributes
     *****************************************************************************************************************/
    /** identifier for this building type */   public final String id;
    /** human-readable name */                 public final String name;
    /** building width */                      public final float width;
	/** base storey height */                  public final float baseStoreyHeight;
	/** mid storey height */                   public final float midStoreyHeight;
	/** top storey height */                   public final float topStoreyHeight;
    /** base storey SP */                      public final int baseStoreySP;
	/** mid storey SP */                       public final int midStoreySP;
	/** top storey SP */                       public final int topStoreySP;
	/** hit resistance */                      public final float hitResistance;
	/** burn resistance */                     public final float burnResistance;
	/** burn/sec rate */                       public final float burnPerSec;
    /** number of building variations */       public final int variations;

    /******************************************************************************************************************
     * Constructor
     *****************************************************************************************************************/
    public BuildingParams(Context context, String id) {
        // The superclass constructor must run first, since it captures the Resources and package
        // name that every read below depends on.
        super(context);

        this.id = id;

        name = readStringParam(PREFIX + "_" + id + "_" + "name", "Building");
        width = readFloatParam(PREFIX + "_" + id + "_" + "width", 1F);
        // Mid height is read before top and base because both use it as their default; with no
        // resources at all, each of the three heights ends up 1.
        midStoreyHeight = readFloatParam(PREFIX + "_" + id + "_" + "midStoreyHeight", 1F);
        topStoreyHeight = readFloatParam(PREFIX + "_" + id + "_" + "topStoreyHeight", midStoreyHeight);
        baseStoreyHeight = readFloatParam(PREFIX + "_" + id + "_" + "baseStoreyHeight", midStoreyHeight);
        // Same ordering rule for structural points: top and base fall back to the mid value, which
        // itself defaults to 1.
        midStoreySP = readIntegerParam(PREFIX + "_" + id + "_" + "midStoreySP", 1);
        topStoreySP = readIntegerParam(PREFIX + "_" + id + "_" + "topStoreySP", midStoreySP);
        baseStoreySP = readIntegerParam(PREFIX + "_" + id + "_" + "baseStoreySP", midStoreySP);
		// Both resistances default to 1, which leaves damage unchanged, since Storey divides
		// incoming hit and burn amounts by them.
		hitResistance = readFloatParam(PREFIX + "_" + id + "_" + "hitResistance", 1F);
		burnResistance = readFloatParam(PREFIX + "_" + id + "_" + "burnResistance", 1F);
		burnPerSec = readFloatParam(PREFIX + "_" + id + "_" + "burnPerSec", 1F);
        variations = readIntegerParam(PREFIX + "_" + id + "_" + "variations", 1);
    }
}
