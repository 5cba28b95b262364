package com.cynovik.kamikazelander.models;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;

/**
 * Radius grows from 0 to its maximum while burn power falls linearly to 0, both driven by
 * lifePercent over the lifespan.
 */
public class Explosion {
	/******************************************************************************************************************
	 * Constants
	 *****************************************************************************************************************/
	/** logger tag */                          public static final String LOG_TAG = "LSD Explosion";

	/******************************************************************************************************************
	 * Attributes: core
	 *****************************************************************************************************************/
	/** explosion epicenter center position */ public final Point epicenter;
	/** explosion epicenter position, in world units */
	                                           public final PointF epicenterUnits;
	/** current rendering paints  */           private final Paint paint;
	/** explosion is active for [sec] seconds */
	                                           private final float timeToLiveSecs;
	/** explosion max radius */                private final float maxRadiusUnits;
	/** how many pixels in a unit */           private final float unitSize;
	/** the burn power of the explosion */     private final int maxBurnPowerPerSec;

	/******************************************************************************************************************
	 * Attributes: instance state (runtime)
	 *****************************************************************************************************************/
	/** explosion age in seconds */            private float ageSecs;
	/** explosion life elapsed % [0-1] */      private float lifePercent;

	/******************************************************************************************************************
	 * Constructor
	 *****************************************************************************************************************/
	public Explosion(Bomb source) {
		// get data from the bomb
		maxBurnPowerPerSec = source.getBurnPower();
		timeToLiveSecs = source.getExplosionLifespan();
		maxRadiusUnits = source.getExplosionRadius();
		// Only the x screen unit is used, so the drawn circle assumes the same pixel scale on both
		// axes.
		unitSize = source.getScreenUnits().x;

		// calculate epicenter
		Rect sourceBoundsOnScreen = source.getBoundsForScreen();
		// Both epicentres are fixed at creation: screen pixels for drawing, world units for
		// collision checks.
		this.epicenter = new Point(sourceBoundsOnScreen.centerX(), sourceBoundsOnScreen.centerY());
		RectF sourceBounds = source.getBounds();
		this.epicenterUnits = new PointF(sourceBounds.centerX(), sourceBounds.centerY());

		// configure the drawing stuff
		paint = new Paint();
		// The gradient spans the full max radius in pixels, so the growing circle reveals more of
		// it. It runs white near the centre to red by 80%, mirrored beyond.
		paint.setStyle(Paint.Style.FILL_AND_STROKE);

		// create 3-colours gradient for the breathing effect 
		paint.setShader(new RadialGradient(
				epicenter.x, epicenter.y,
				maxRadiusUnits*unitSize, // the maximum range of the radial gradient
				new int[] { // colours table
						Color.WHITE,
						Color.YELLOW,
						Color.RED,
				},
				new float[] { // relative positions
						0.1F,
						0.3F,
						0.8F,
				},
				Shader.TileMode.MIRROR
				)
		);

		// start the animation
		ageSecs = 0;
		lifePercent = 0;
	}

	/******************************************************************************************************************
	 * Interface Methods: drawing
	 *****************************************************************************************************************/
	/** draw the explosion to canvas */ 
	public void draw(Canvas canvas) {
		// The radius is converted from units to pixels and rounded.
		canvas.drawCircle(epicenter.x, epicenter.y, Math.round(getCurrentRadius()*unitSize), paint);
	}

	/**************************************************************************************************
	 * Gets the current burn power, which is dropping with time
	 **************************************************************************************************/
	public float getCurrentBurnPowerPerSec() {
		// Max 100 at lifePercent 0.25 gives 75 per second.
		return maxBurnPowerPerSec - maxBurnPowerPerSec*lifePercent;
	}

	/**************************************************************************************************
	 * Gets the current radius
	 **************************************************************************************************/
	public float getCurrentRadius() {
		// Max 8 units at lifePercent 0.25 gives 2.
		return maxRadiusUnits*lifePercent;
	}

	/**************************************************************************************************
	 * Externally triggered tick
	 **************************************************************************************************/
	public boolean tick(int tps) {
		// advance the explosion age
		ageSecs += 1F/tps;
		// lifePercent reaches 1 when age equals the lifespan. From that tick on, tick returns
		// false.
		lifePercent = ageSecs/timeToLiveSecs;

		// check survival
		return ageSecs<timeToLiveSecs;
	}

}
