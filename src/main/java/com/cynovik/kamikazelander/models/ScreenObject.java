/*
 * Holds an axis-aligned rectangle in game units, anchored at its bottom-right corner, together
 * with a per-step velocity and a scale and pixel offset used to draw it. The positioning setters
 * shift or resize the bounds. move() advances the bounds by speed, and getBoundsForScreen converts
 * them to a pixel Rect for drawing. Collision tests compare the bounds against another object, a
 * rectangle, a point or a circle. setBounds and setSize replace the bounds and size objects, so
 * references taken earlier from getBounds no longer follow the object after those calls.
 */
package com.cynovik.kamikazelander.models;

import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;

public class ScreenObject {

    public static final String LOG_TAG = "LSD ScreenObject";

    /**
     * Kept in step with size by setHeight, setWidth and setBounds; the offset-based setters move
     * bounds without changing size.
     */
    public RectF bounds;
    public PointF size;
    public PointF speed;
    public Point screenOffset;
    public PointF screenUnits;

    public ScreenObject() {
        super();

        // Gives a 1 x 1 box whose bottom-right corner is the origin, so bounds runs from (-1,-1)
        // to (0,0).
        setBounds(0, 0, 1, 1);

        speed = new PointF(0, 0);
        screenOffset = new Point(0, 0);
        screenUnits = new PointF(1, 1);
    }

    public ScreenObject(float x, float y, float r) {
        this();

        // Builds a square centred on (x, y); for example x=5, y=5, r=2 gives right 7, bottom 7,
        // left 3, top 3.
        setBounds(x + r, y + r, r * 2, r * 2);
    }

    public ScreenObject(float x, float y, float w, float h) {
        this();

        setBounds(x, y, w, h);
    }

    public float getBottom() { return bounds.bottom; }
    public float getHeight() { return size.y; }
    public float getSpeedX() { return speed.x; }
    public float getSpeedY() { return speed.y; }
    public PointF getSpeed() { return speed; }
    public float getTop() { return bounds.top; }
    public float getWidth() { return size.x; }
    public RectF getBounds() { return bounds; }
    public PointF getScreenUnits() { return screenUnits; }

    /**
     * Scales each edge by screenUnits, rounds to whole pixels, then shifts by screenOffset; for
     * example left 1 and right 3 with x-units 10 and x-offset 5 give pixel edges 15 and 35.
     */
    public Rect getBoundsForScreen() {

        int t = Math.round(bounds.top * screenUnits.y);
        int l = Math.round(bounds.left * screenUnits.x);
        int b = Math.round(bounds.bottom * screenUnits.y);
        int r = Math.round(bounds.right * screenUnits.x);

        Rect boundsForScreen = new Rect(l, t, r, b);
        boundsForScreen.offset(screenOffset.x, screenOffset.y);

        return boundsForScreen;
    }

    public boolean checkCollision(ScreenObject object) {
        return checkCollision(object.bounds);
    }

    public boolean checkCollision(RectF hitbox) {
        return RectF.intersects(bounds, hitbox);
    }

    /**
     * The comparisons are strict, so a point lying exactly on an edge is not a hit.
     */
    public boolean checkCollision(PointF point) {

        return (point.x > bounds.left) && (point.x < bounds.right)
                && (point.y > bounds.top) && (point.y < bounds.bottom);
    }

    public boolean checkCollision(PointF circleCenter, float circleRadius) {

        // Clamps the circle centre into the rectangle to find the nearest point, then compares
        // squared distances so no square root is needed; for example a 0..10 box and centre (13,5)
        // with radius 4 gives nearest point (10,5) and distance squared 9 < 16, which is a hit. A
        // centre inside the box clamps to itself, giving distance 0. Touching at exactly the
        // radius is not a hit.
        float closestX, closestY;

        if (circleCenter.x < bounds.left) {
            closestX = bounds.left;
        } else {
            closestX = Math.min(circleCenter.x, bounds.right);
        }

        if (circleCenter.y < bounds.top) {
            closestY = bounds.top;
        } else {
            closestY = Math.min(circleCenter.y, bounds.bottom);
        }

        float distanceX = circleCenter.x - closestX;
        float distanceY = circleCenter.y - closestY;

        float distanceSquared = (distanceX * distanceX) + (distanceY * distanceY);

        return distanceSquared < (circleRadius * circleRadius);
    }

    /**
     * Applies speed once per call and returns the live bounds object, not a copy.
     */
    public RectF move() {
        bounds.offset(speed.x, speed.y);
        return bounds;
    }

    public void setBottom(float bottom) {
        bounds.offset(0, bottom - bounds.bottom);
    }

    public void setBottomLeft(float x, float y) {
        bounds.offset(x - bounds.left, y - bounds.bottom);
    }
    public void setBottomRight(float x, float y) {
        bounds.offset(x - bounds.right, y - bounds.bottom);
    }

    /**
     * The first two arguments are the right and bottom edges, not the left and top.
     */
    public void setBounds(float r, float b, float w, float h) {
        bounds = new RectF(r - w, b - h, r, b);
        size = new PointF(w, h);
    }

    /**
     * Keeps the bottom edge fixed and moves the top.
     */
    public void setHeight(float height) {
        size.y = height;

        bounds.top = bounds.bottom - height;
    }

    public void setScreenOffset(int x, int y) {
        screenOffset.set(x, y);
    }

    public void setScreenUnits(float x, float y) {
        screenUnits.set(x, y);
    }

    /**
     * Keeps the current bottom-right corner fixed while resizing.
     */
    public void setSize(float w, float h) {
        setBounds(bounds.right, bounds.bottom, w, h);
    }

    public void setSpeed(float x, float y) {
        speed.set(x, y);
    }

    /**
     * Turns the top into a bottom by adding the height, since y grows downward, so the top edge
     * lands on y.
     */
    public void setTopLeft(float x, float y) {
        setBottomLeft(x, y + getHeight());
    }

    /**
     * Keeps the right edge fixed and moves the left.
     */
    public void setWidth(float width) {
        size.x = width;

        bounds.left = bounds.right - width;
    }

    @Override
    public String toString() {
        StringBuilder string = new StringBuilder();
        string.append("Bottom right: [")
                .append(bounds.bottom)
                .append(":")
                .append(bounds.right)
                .append("] Size: ")
                .append(size.x)
                .append(" x ")
                .append(size.y)
                .append(" Offset: [")
                .append(screenOffset.x)
                .append(":")
                .append(screenOffset.y)
                .append("] Screen units: [")
                .append(screenUnits.x)
                .append(":")
                .append(screenUnits.y)
                .append("]");

        return string.toString();
    }
}
