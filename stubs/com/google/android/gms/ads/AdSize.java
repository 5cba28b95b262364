/*
 * Stand-in for the Google Mobile Ads SDK, which is not served here; no ad network is reached.
 */
package com.google.android.gms.ads;

/** A banner size in density-independent pixels. */
public class AdSize {

    public static final AdSize LARGE_BANNER = new AdSize(320, 100);

    private final int width;
    private final int height;

    public AdSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}
