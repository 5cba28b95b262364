package com.cynovik.kamikazelander.models;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;

/**
 * Used to apply animation game objects of the map for Kamikaze Lander.
 *
 */
public class AnimatedPatch {
    public static final String LOG_TAG = "LSD Animated Patch";

    // Frames
    private final Bitmap[] frames;
    // Location
    private final Point topLeft;
    // Timespan and passing time for the patch
    private final float timespanSecs;
    private float ageSecs;
    // Currently used frame
    private int currentFrame;

    /**
     * The Point is stored, not copied, so later changes to it move the patch.
     */
    public AnimatedPatch(Bitmap[] frames, Point screenOffset, float timespanSecs) {
        this.frames = frames;
        topLeft = screenOffset;
        this.timespanSecs = timespanSecs;
        // Start with 0
        currentFrame = 0;
        ageSecs = 0f;
    }

    // Triggered externally
    // Draw the asset.
    public void draw(Canvas canvas) {
        canvas.drawBitmap(frames[currentFrame], topLeft.x, topLeft.y, null);
        // Frames advance once per draw, independent of tick and timespanSecs.
        currentFrame = ++currentFrame % frames.length;
    }
    // Tick.
    public boolean tick( int currentTps) {
        // Each tick adds 1/currentTps seconds, and the patch reports expiry once its age reaches
        // timespanSecs. That is about 20 ticks for 0.5 seconds at 40 TPS.
        ageSecs += (1f/currentTps);
        return ageSecs < timespanSecs;
    }
}
