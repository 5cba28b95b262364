package com.cynovik.kamikazelander.models;

import android.content.Context;

/**
 * Params used to describe aircrafts for Kamikaze Lander.
 * Every aircraft must have a model for gameplay operations.
 */
public class AircraftParams extends ModelParams {
    /**
     * Keys are built as aircraft_<id>_<field>, for example aircraft_<id>_baySize.
     */
    public static final String PREFIX = "aircraft";

    // Identifier
    public final String id;
    // Class
    public final String name;
    // Whether an aircraft is purchased in the initial set
    public final boolean isInitial;
    // Aircraft size
    public final float width;
    /**
     * Passed to Aircraft.setSize as the aircraft's base size.
     */
    public final float height;
    // Aircraft speed
    public final float speedX;
    /**
     * Aircraft reads speedY as a per-second value and divides it by the tick rate. Its horizontal
     * speed comes from the player profile instead of speedX.
     */
    public final float speedY;
    // How many slots this aircraft has
    public final int bombSlotCount;
    // How much weight the craft can carry
    public final int weightLimit;
    // The total size of the bomb bay that determines how many bombs get in
    public final int baySize;
    // How long it takes to reload one bomb, in seconds
    public final float baseReloadTime;
    // How much the aircraft dives per turn
    public final float divePerTurn;
    // How much of the runway is needed to stop after touchdown
    public final float groundRunBeforeStop;
    // How much of the runway is needed to land onto
    public final float landingDescentDistance;
    // At what altitude aircraft starts decelerating to land
    public final float landingInitiationAltitude;

    /**
     * Every value is looked up under PREFIX_id_field with a fallback argument. Most numbers fall
     * back to 1 or 1f, speedY uses 0f, and the name uses a generic label.
     */
    public AircraftParams(Context context, String id) {
        super(context);

        // Class ID
        this.id = id;
        // Class name
        this.name = readStringParam(PREFIX + "_" + id + "_name", "Aircraft");
        // Initial
        this.isInitial  = readBooleanParam(PREFIX + "_" + id + "_initial", false);
        // Aircraft dimensions
        this.width = readFloatParam(PREFIX + "_" + id + "_width", 1f);
        this.height = readFloatParam(PREFIX + "_" + id + "_height", 1f);
        // ...and speed and agility
        this.speedX = readFloatParam(PREFIX + "_" + id + "_speedX", 1f);
        this.speedY = readFloatParam(PREFIX + "_" + id + "_speedY", 0f);

        // Read how much bomb slots the aircraft provides
        this.bombSlotCount = readIntegerParam(PREFIX + "_" + id + "_bombSlots", 1);

        // Read how much weight the aircraft can bear
        this.weightLimit = readIntegerParam(PREFIX + "_" + id + "_weightLimit", 1);

        // How big the bay is
        this.baySize = readIntegerParam(PREFIX + "_" + id + "_baySize", 1);

        // How long it takes to reload
        this.baseReloadTime = readFloatParam(PREFIX + "_" + id + "_baseReloadTime", 1f);

        // How much the aircraft dives per turn
        this.divePerTurn = readFloatParam(PREFIX + "_" + id + "_divePerTurn", 1f);

        // How much of the runway is needed to stop after touchdown
        this.groundRunBeforeStop = readFloatParam(PREFIX + "_" + id + "_groundRunBeforeStop", 1f);

        // How much of the runway is needed to land onto
        this.landingDescentDistance = readFloatParam(PREFIX + "_" + id + "_landingDescentDistance", 1f);

        // At what altitude the landing starts
        this.landingInitiationAltitude = readFloatParam(PREFIX + "_" + id + "_landingInitiationAltitude", 1f);
    }
}
