package com.cynovik.kamikazelander.models;

import android.content.Context;

/**
 * Params used to describe aircraft bombs for Kamikaze Lander.
 * Every bomb must have a model for gameplay operations.
 */
public class BombParams extends ModelParams {
    /**
     * Keys are built as bomb_<id>_<field>.
     */
    public static final String PREFIX = "bomb";

    // Identifier
    public final String id;
    // Class name
    public final String name;
    // Whether a bomb is initially purchased
    public final boolean isInitial;
    // Bomb size
    public final float width;
    public final float height;
    // Base power of hitting
    public final int hitPower;
    // Base explosion power
    public final int burnPower;
    // Explosion radius
    public final float explosionRadius;
    // Explosion lifespan
    public final float explosionLifespan;
    // Weight and size
    public final int weight;
    /**
     * Aircraft.loadBombs checks these per bomb against free weight and bay size, and releaseBomb
     * gives them back. The reload factor below multiplies the aircraft's base reload in ticks.
     */
    public final int size;
    // Cost
    public final int cost;
    // Reload cooldown
    public final float reloadTimeFactor;
    // Max vertical speed
    public final float maxVerticalSpeed;
    // Bomb drag factors
    public final float airDragFactorX;
    /**
     * Per-second factors, divided by the tick rate in Bomb.tick. With 0, horizontal speed stays
     * constant and gravity acts without vertical damping, up to the speed cap.
     */
    public final float airDragFactorY;

    public BombParams(Context context, String id) {
        // hitPower is read before burnPower because it serves as burnPower's fallback argument.
        super(context);

        // Class ID
        this.id = id;
        // Class name
        this.name = readStringParam(PREFIX + "_" + id + "_name", "Bomb");
        // Initial class purchase flag
        this.isInitial = readBooleanParam(PREFIX + "_" + id + "_initial", false);
        // Object size
        this.width = readFloatParam(PREFIX + "_" + id + "_width", 1f);
        // The height also sets the release point, half a bomb height below the aircraft's bottom.
        this.height = readFloatParam(PREFIX + "_" + id + "_height", 1f);
        // Basic power
        this.hitPower = readIntegerParam(PREFIX + "_" + id + "_hitPower", 1);
        // Power
        this.burnPower = readIntegerParam(PREFIX + "_" + id + "_burnPower", hitPower);
        // Radius of explosion
        this.explosionRadius = readFloatParam(PREFIX + "_" + id + "_explosionRadius", 1f);
        // Lifespan of explosion animation
        this.explosionLifespan = readFloatParam(PREFIX + "_" + id + "_explosionLifespan", 1f);
        // Weight
        this.weight = readIntegerParam(PREFIX + "_" + id + "_weight", 1);
        // Size
        this.size = readIntegerParam(PREFIX + "_" + id + "_size", 1);
        // Cost
        this.cost = readIntegerParam(PREFIX + "_" + id + "_cost", 1);
        // Reload time factor
        this.reloadTimeFactor = readFloatParam(PREFIX + "_" + id + "_reloadFactor", 1f);
        // Max vertical speed in per-second basis
        this.maxVerticalSpeed = readFloatParam(PREFIX + "_" + id + "_maxVerticalSpeed", 1f);
        // Drag factors of air
        this.airDragFactorX = readFloatParam(PREFIX + "_" + id + "_airDragFactorX", 0f);
        // The drag factors are the only floats given 0f as fallback.
        this.airDragFactorY = readFloatParam(PREFIX + "_" + id + "_airDragFactorY", 0f);
    }
}
