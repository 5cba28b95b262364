package com.cynovik.kamikazelander.models;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;

import com.cynovik.kamikazelander.game.KLGameEngine;

/**
 * Bomb model for Kamikaze Lander's game system.
 * Every bomb descends from aircrafts and performs own trajectory.
 */
public class Bomb extends ScreenObject{
    // Log tag
    public static final String LOG_TAG = "LSD Bomb";

    // Game engine reference
    private final KLGameEngine engine;
    // Animation frames
    private final Bitmap[] frames;
    // Current frame pointer
    private int currentFrame;
    // Factors
    private final float gravity;
    private final int weight;
    private final int dimensions;
    private final int hitPower;
    private final int burnPower;
    private final float explosionRadius;
    private final float explosionLifespan;
    private final float maxVerticalSpeed;
    private final float airDragFactorX;
    private final float airDragFactorY;
    // Moving properties
    private int currentTPS;


    /**
     * Takes the vertical position first, then the horizontal one. No speed is set here, and
     * initTPS must run before the first tick.
     */
    public Bomb(float yMid, float xAvg, BombParams params, KLGameEngine engine) {
        // Create a moving object
        super(params.width / 2F + xAvg, params.height / 2F + yMid, params.width, params.height);
        // Store the reference to engine in order to access full features
        this.engine = engine;
        // Load animation frames
        frames = engine.getMultimediaProvider().getBombFrames(params);
        currentFrame = 0;
        // Model properties
        gravity = engine.getGravity();
        weight = params.weight;
        dimensions = params.size;
        hitPower = params.hitPower;
        burnPower = params.burnPower;
        explosionRadius = params.explosionRadius;
        explosionLifespan = params.explosionLifespan;
        maxVerticalSpeed = params.maxVerticalSpeed;
        airDragFactorX = params.airDragFactorX;
        airDragFactorY = params.airDragFactorY;
    }

    // Triggered externally
    // Draw frame.
    public void draw(Canvas canvas) {
        Rect bounds = getBoundsForScreen();
        canvas.drawBitmap(frames[currentFrame], bounds.left, bounds.top, null);
        currentFrame = ++currentFrame % frames.length;
    }
    // Return the base explosion power.
    public int getBurnPower() {
        return burnPower;
    }
    // Return the bomb sizes in the bay.
    public int getDimensions() {
        return dimensions;
    }
    // Return the explosion lifespan.
    public float getExplosionLifespan() {
        return explosionLifespan;
    }
    // Return the explosion radius.
    public float getExplosionRadius() {
        return explosionRadius;
    }
    // Return the hit power.
    public int getHitPower() {
        return hitPower;
    }
    // Return the weight.
    public int getWeight() {
        return weight;
    }
    // Set TPS on object creation
    public void initTPS(int tps) {
        // Until this is called, currentTPS is 0, and the first tick would scale the speed by 0 /
        // currentTps, zeroing it.
        currentTPS = tps;
    }
    // Trigger a tick
    public void tick(int currentTps) {
        // Normalise speed based on TPS if we changed it
        if (currentTps != currentTPS) {
            // Per-tick speed is rescaled to keep the same per-second speed, so 0.1 per tick at 40
            // TPS becomes 0.2 at 20.
            setSpeed(speed.x * currentTPS / currentTps,
                    speed.y * currentTPS / currentTps);
            currentTPS = currentTps;
        }
        // Wind and gravity are per-second values converted per tick. Horizontal drag closes part
        // of the gap to the wind speed each tick. Example: wind 2 at 40 TPS is 0.05 per tick, so
        // from rest with factor 4 the gain is 0.05 * 4 / 40 = 0.005.
        float wind = engine.getWind();

        // Gravity gain per tick
        float gravityPerTick = gravity / currentTps;
        // Horizontal drag pulls the bomb speed towards the wind speed
        float increasePartX = (wind / currentTps - speed.x) * airDragFactorX / currentTps;
        // Vertical speed with gravity, reduced by drag and capped
        float newSpeedY = Math.min((1 - airDragFactorY / currentTps) * (speed.y + gravityPerTick),
                            maxVerticalSpeed / currentTps);
        // Still, perform move even if capped
        setSpeed(speed.x + increasePartX, newSpeedY);
        // Speed is updated before moving, so this tick already uses the new speed. The fall is
        // capped at maxVerticalSpeed / currentTps, so 20 per second at 40 TPS is 0.5 per tick.
        move();
    }
}
