package com.cynovik.kamikazelander.models;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;

import com.cynovik.kamikazelander.game.KLGameEngine;
import com.cynovik.kamikazelander.game.KLMultimediaProvider;

/**
 * A building is a chain of storeys linked through storeyBelow and storeyAbove, starting at
 * bottomStorey. The storeys array keeps every storey created, removed ones included, while the
 * chain holds only standing ones. World y grows downward, so a storey's bottom is larger than its
 * top.
 */
public class Building extends ScreenObject {
	/** used to identify the base storeys */   public static final int STOREY_BASE = 0;
	/** used to identify the mid storeys */    public static final int STOREY_MID = 1;
	/** used to identify the top storey */     public static final int STOREY_TOP = 2;

	/** logger tag */                          public static final String LOG_TAG = "LSD Building";
	/** frames per second for the burning effect */
											   private static final int animationFPS = 20;
	/** number of seconds of burn to start spreading */
    public static final float fireSpreadAfterSecs = 1.0F;
	/** divisor of the spread amount that is taken off the burning storey */
	public static final float fireSpreadMultiplicator = 1.8F;
	/** fraction of the pending burn damage that spreads to the above storey */
	public static final float fireSpreadUpPercent = 0.4F;
	/** fraction of the pending burn damage that spreads to the below storey */
	public static final float fireSpreadDownPercent = 0.3F;

	/** the game engine */                     private final KLGameEngine engine;
	/** the game assets */                     private final KLMultimediaProvider assets;
	/** the model attributes */                private final BuildingParams model;

	/** image for the building with torn roof */
                                               private final Bitmap tornRoofImage;
	/** indicates if the roof was torn: if the top storey is destroyed */
                                               private boolean roofIsTorn;
	/** number of storeys created */           private int numOfStoreys;
	/** array of storeys created */            private final Storey[] storeys;
	/** the bottom stoery */                   private Storey bottomStorey;

    /************************************************************
	 ** Constructor
	 ************************************************************/
	public Building(PointF bottomLeftCorner, int storeyCount, BuildingParams model, KLGameEngine engine) {
		this.engine = engine;
		this.assets = engine.getMultimediaProvider();
		this.model = model;

		// check the number of storeys
		if (storeyCount<2) {
			// Base and top storeys are always built separately, so two is the minimum. With
			// exactly two, the mid loop is skipped and the top rests on the base.
			storeyCount = 2;
		}

		// set the building bounds and position
        float h = model.baseStoreyHeight + (storeyCount-2)*model.midStoreyHeight + model.topStoreyHeight;
        // Height is the sum of the storey heights. With base 3, mid 2, top 1.5 and 4 storeys: 3 +
        // 2*2 + 1.5 = 8.5 units.
        this.setSize(model.width, h);
        this.setBottomLeft(bottomLeftCorner.x, bottomLeftCorner.y);

		// get the building images
		tornRoofImage = assets.getTornBuildingSkin(model);
		roofIsTorn = false;

		// get the storey images and anim frames
		Bitmap[] bmpsNormal = assets.getStoreySkin(model, false);
        Bitmap[] bmpsPierced = assets.getStoreySkin(model, true);
        Bitmap[] burnBase = assets.getBurningFrames(model.width, model.baseStoreyHeight);
        Bitmap[] burnMid = assets.getBurningFrames(model.width, model.midStoreyHeight);
        Bitmap[] burnTop = assets.getBurningFrames(model.width, model.topStoreyHeight);

        // create as many storeys as needed, one by one
		numOfStoreys = storeyCount;
        // The array is sized once and never shrinks. Removed storeys stay in it.
        storeys = new Storey[numOfStoreys];

		// bottom most storey
		float growingBottom = bounds.bottom;
		// growingBottom starts at the building bottom and drops by each storey's height. Each new
		// storey therefore sits directly on the one before, and the top storey's top matches the
		// building top.
		storeys[STOREY_BASE] = new Storey(bounds.left+model.width, growingBottom, model.width, model.baseStoreyHeight, model.baseStoreySP, model);
        storeys[STOREY_BASE].id = STOREY_BASE;
        storeys[STOREY_BASE].setNormalSkin(bmpsNormal[STOREY_BASE]);
        storeys[STOREY_BASE].setDamageSkin(bmpsPierced[STOREY_BASE]);
        storeys[STOREY_BASE].setBurningFrames(burnBase);
        growingBottom -= model.baseStoreyHeight;
        // bottomStorey heads the chain that draw, tick and the hit checks walk. It changes when
        // the base storey is removed.
        bottomStorey = storeys[0];

		// the rest of the storeys
		for (int i = 1; i<(numOfStoreys-1); i++) {
            // Storeys 1 to n-2 are mid storeys sharing the mid skins and burn frames. setSupporter
            // links each to the one below, in both directions.
            storeys[i] = new Storey(bounds.left+model.width, growingBottom, model.width, model.midStoreyHeight, model.midStoreySP, model);
            storeys[i].id = i;
            storeys[i].setNormalSkin(bmpsNormal[STOREY_MID]);
            storeys[i].setDamageSkin(bmpsPierced[STOREY_MID]);
            storeys[i].setBurningFrames(burnMid);
            storeys[i].setSupporter(storeys[i-1]);
            growingBottom -= model.midStoreyHeight;
        }

		// top storey
        storeys[numOfStoreys-1] = new Storey(bounds.left+model.width, growingBottom, model.width, model.topStoreyHeight, model.topStoreySP, model);
        storeys[numOfStoreys-1].id = numOfStoreys-1;
        storeys[numOfStoreys-1].setNormalSkin(bmpsNormal[STOREY_TOP]);
        storeys[numOfStoreys-1].setDamageSkin(bmpsPierced[STOREY_TOP]);
        storeys[numOfStoreys-1].setBurningFrames(burnTop);
        // storeys[n-2] is the base when there are only two storeys.
        storeys[numOfStoreys-1].setSupporter(storeys[numOfStoreys-2]);
	}

	/************************************************************
	 ** Methods
	 ************************************************************/

    /**************************************************************************************************
	 * Check if a given explosion touches me
	 **************************************************************************************************/
	public boolean checkBurn(Explosion boom) {
		// get collision data from the explosion
		final float explosionRadius = boom.getCurrentRadius();
		Storey storey;

		// check basic collision 
		if (checkCollision(boom.epicenterUnits, explosionRadius)) {
			// get burn data from the explosion
			final float tps = engine.getCurrentTPS();
			// Burn power is per second, so it is split per tick. 60 per second at 30 TPS adds 2
			// per tick to each touched storey, before that storey's burn resistance.
			float explosionBurnPowerPerTick = boom.getCurrentBurnPowerPerSec() / tps;

			// check storey by storey (from bottom up), and burn them 
			storey = bottomStorey;
			// Every touched storey burns, not just the first.
			while (storey != null) {
				if (storey.checkCollision(boom.epicenterUnits, explosionRadius)) {
					storey.burn(explosionBurnPowerPerTick);
				}

				storey = storey.storeyAbove;
			}

			// True means the building bounds touched the blast, even if no single storey did.
			return true;
		}
		else {
			return false;
		}
	}

    /**************************************************************************************************
	 * Check whether a given bomb hit me, and apply the hit
	 **************************************************************************************************/
	public boolean checkHit(Bomb bomb) {
		// check basic collision 
		if (checkCollision(bomb.bounds)) {
			// check storey by storey (from bottom up)
			Storey storey = bottomStorey;
			// Checks run bottom up and return at the first touched storey. A bomb spanning two
			// storeys damages only the lower one.
			while (storey != null) {
				if (storey.checkCollision(bomb.bounds)) {
					// hit this very storey
					storey.hit(bomb.getHitPower());
					return true;
				}

				// check the storey above
				storey = storey.storeyAbove;
			}
	
			// the basic bounds collision was here, but no storey was hit
			return false;
		}
		else {
			// no hit!
			return false;
		}
	}

    /**************************************************************************************************
	 * Draw me to canvas
	 **************************************************************************************************/
	public void draw(Canvas canvas) {
        // Only storeys still in the chain are drawn.
        Storey s = bottomStorey;
        while (s != null) {
            s.draw(canvas);
            s = s.storeyAbove;
        }

        if (roofIsTorn) {
			final Rect myBoundsOnScreen = getBoundsForScreen();

            // The torn roof sits above the current top, with its lower edge at the building top on
            // screen. Once roofIsTorn is set it stays set.
            canvas.drawBitmap(
				tornRoofImage,
				myBoundsOnScreen.left,
				myBoundsOnScreen.top-tornRoofImage.getHeight(),
				null
            );
        }
	}

    /**************************************************************************************************
	 * Read attributes
	 **************************************************************************************************/
    public float getCurrentSP() {
		// walk through all storeys and sum their structural points
        float accumulator = 0;

        // Sums standing storeys only. Gives 0 once bottomStorey is null.
        Storey s = bottomStorey;
        while (s != null) {
            accumulator += s.getCurrentSP();
            s = s.storeyAbove;
        }

        return accumulator;
    }

    /**************************************************************************************************
	 * Cleanup: called by a storey to let the building (me) know it's destroyed now
	 **************************************************************************************************/
	public void removeStorey(Storey storeyToRemove, float leftOverHitPower) {
		// Called when a storey's SP reaches 0. Passing leftover into a neighbour's hit can destroy
		// that neighbour too and re-enter here, so one blow can cascade along the chain.

        // relink the neighbours of the removed storey
        if (storeyToRemove.storeyBelow == null) {
            // the base storey is removed
            if (storeyToRemove.storeyAbove == null) {
				// the only storey at last
                bottomStorey = null;
            }
            else {
				// the storey above becomes the base
                storeyToRemove.storeyAbove.setSupporter(null);
                // The new base has no storeyBelow, so its fixed point becomes the building bottom
                // and it falls there on later ticks.
                bottomStorey = storeyToRemove.storeyAbove;

				// pass the leftover hit to the storey above, if touching
				if (storeyToRemove.getTop() == storeyToRemove.storeyAbove.getBottom()) {
					// Leftover passes on only when the edges meet exactly. A neighbour that is
					// still falling leaves a gap and gets nothing.
					storeyToRemove.storeyAbove.hit(leftOverHitPower);
				}
			}
        }
        else {
            if (storeyToRemove.storeyAbove == null) {
                // topmost storey: shrink the building down to the storey below
                // The building box shrinks to end at the new top storey's top.
                this.setHeight(getBottom() - storeyToRemove.storeyBelow.getTop());

                // the storey below becomes the top
                storeyToRemove.storeyBelow.setSupporting(null);

				roofIsTorn = true;

				// pass the leftover hit to the storey below, if touching
				if (storeyToRemove.getBottom() == storeyToRemove.storeyBelow.getTop()) {
					// Same exact-contact rule, here for the storey below.
					storeyToRemove.storeyBelow.hit(leftOverHitPower);
				}
			} 
            else {
                // destroyed from the middle!
                storeyToRemove.storeyAbove.setSupporter(storeyToRemove.storeyBelow);

				// hit the storeyAbove with half of the leftover
				if (storeyToRemove.getTop() == storeyToRemove.storeyAbove.getBottom()) {
					// The storey above now rests on the storey below and falls onto its top.
					// Leftover is split in half: 10 gives 5 up and 5 down, each half only if that
					// side touches.
					storeyToRemove.storeyAbove.hit(leftOverHitPower/2);
				}

				// hit the storeyBelow with half of the leftover
				if (storeyToRemove.getBottom() == storeyToRemove.storeyBelow.getTop()) {
					storeyToRemove.storeyBelow.hit(leftOverHitPower/2);
				}
            }
        }

		// create a fireball explosion to signal this cleanup!
		engine.createFireball("kaboom", 0.5F+(float)Math.random()/2, storeyToRemove.getBoundsForScreen());
    }

	/**************************************************************************************************
	 * Set the offset (pixel) position of the actual graphic, in canvas
	 **************************************************************************************************/
	@Override
	public void setScreenOffset(int x, int y) {
		// update myself
		super.setScreenOffset(x, y);

		// update internal storeys 
		for (byte i = 0; i<numOfStoreys; i++) {
			// Walks the array, so removed storeys are updated too. Each storey also refreshes its
			// skinRect here.
			storeys[i].setScreenOffset(x, y);
		}
	}

	/**************************************************************************************************
	 * Set the size (unit) of the actual graphic, in canvas
	 **************************************************************************************************/
	@Override
	public void setScreenUnits(float x, float y) {
		// update myself
		super.setScreenUnits(x, y);

		// update internal storeys 
		for (byte i = 0; i<numOfStoreys; i++) {
			// Storey.draw needs the skinRect set by this or the offset setter before its first
			// draw.
			storeys[i].setScreenUnits(x, y);
		}
	}

	/**************************************************************************************************
	 * Game clock tick
	 **************************************************************************************************/
	public float tick(int tps) {
        float accumulator = 0;
        Storey s = bottomStorey;

        // walk through all storeys, check if they are burning or if they are falling,
        // and change their positions / sizes / structural points accordingly.
        // The total SP resulting will be accumulated and returned.
        while (s != null) {
            // storeyAbove is read after the tick. A removed storey keeps its own links, so the
            // walk goes on to the storey that was above it.
            accumulator += s.tick(tps);
            s = s.storeyAbove;
        }

        // Total SP of the standing storeys after this tick.
        return accumulator;
	}

	/** single storey data class that manages it's own hit/burn points, and collapsing, with graphics */
    public class Storey extends ScreenObject {
		/** gravity used for falling */
		                                       public final float gravity;
		/** maximum number of structural points */
		                                       public int origStructPoints;
		/** current number of structural points */
                                               public float currentStructPoints;
		/** hit resistance */
                	                           public float hitResistance;
		/** burn resistance */
                                               public float burnResistance;
		/** burn rate */
                                               public float burnPerSec;
		/** current burn level */
                                               public float pendingDamage;
		/** how many seconds have been passed since last burn spread */
                                               public float burningForSecs;
		/** my internal ID in the building */  public int id;
		/** below neighbour */                 public Storey storeyBelow;
		/** above neighbour */                 public Storey storeyAbove;
		/** normal skin for the graphics */    public Bitmap normalSkin;
		/** pierced skin for the graphics */   public Bitmap damageSkin;
		/** current frame of burning animation */
                                               public int currentBurningFrame;
		/** burning animation keyframes */     public Bitmap[] burningFrames;
		/** current position of the skin */    public Rect skinRect;
		/** anim ticker for burning animation */
                                               public float animationPointer;		

		/** creates a storey at the given coords (x, y are the bottom right corner) */
		public Storey (float x, float y, float w, float h, int sp, BuildingParams model) {
			// SP, resistances and burn rate come from the model. Gravity is read once from the
			// engine when the storey is created.
			super(x, y, w, h);
			origStructPoints = sp;
			currentStructPoints = sp;
			hitResistance = model.hitResistance;
			burnResistance = model.burnResistance;
			burnPerSec = model.burnPerSec;
			gravity = engine.getGravity();
			id = 0;
			pendingDamage = 0;
			burningForSecs = 0;

            animationPointer = 0;
		}

		/** adds burn damage, reduced by the burn resistance */
        public void burn(float amount) {
            // Resistance divides added burn: 10 with resistance 2 adds 5 pending.
            pendingDamage += amount/burnResistance;
        }

		/** draw to canvas */
        public void draw(Canvas canvas) {
            // The damage skin shows as soon as SP drops below the original, whatever the cause.
            Bitmap currentSkin = currentStructPoints<origStructPoints ? damageSkin : normalSkin;
            // skinRect comes from updateSkinPosition and must be set before drawing.
            canvas.drawBitmap(currentSkin, skinRect.left, skinRect.top, null);

            if (pendingDamage>0) {
                // tick adds animationFPS/tps while burning. At 20 FPS and 40 TPS that is 0.5, so
                // the frame changes every second tick. At most one frame advances per draw.
                if (animationPointer>1F) {
                    currentBurningFrame = (currentBurningFrame+1) % burningFrames.length;
                    animationPointer -= 1F;
                }
                canvas.drawBitmap(burningFrames[currentBurningFrame], skinRect.left, skinRect.top, null);
            }
        }

		/** gets current structural points */
        public float getCurrentSP() {
			return currentStructPoints;
		}

		/** returns the Y coordinate the storey falls to: the top of the storey below, or the building bottom */
        public float getFixedPointBelow() {
            // The storey falls until its bottom reaches this value.
            return storeyBelow != null ? storeyBelow.getTop() : Building.this.getBottom();
        }

		/** being hit by a bomb */
        public void hit(float amount) {
			// Damage is divided by hit resistance first, so leftover is in post-resistance units.
			// Power 30, resistance 2 and 10 SP leave 5 over and SP 0.
			float leftOverHitPoints;
			// calculate damage
			amount /= hitResistance;

			// apply damage
            if (amount<=currentStructPoints) {
				leftOverHitPoints = 0;
				currentStructPoints -= amount;
            }
            else {
				leftOverHitPoints = amount - currentStructPoints;
				currentStructPoints = 0;
            }

			// let the building know I am destroyed
            if (currentStructPoints == 0) {
				// A hit exactly equal to the SP also reaches zero, with no leftover.
				Building.this.removeStorey(this, leftOverHitPoints);
            }
        }

		/** sets burning animation frames */
        public void setBurningFrames(Bitmap[] frames) {
            burningFrames = frames;
            currentBurningFrame = 0;
        }

		/** sets skin for being pierced */
        public void setDamageSkin(Bitmap skin) {
            damageSkin = skin;                
        }

		/** sets skin for the storey */
        public void setNormalSkin(Bitmap skin) {
            normalSkin = skin;                
        }

		/** override: set screen bounds */
		@Override
		public void setScreenOffset(int x, int y) {
			// update myself
			super.setScreenOffset(x, y);

			updateSkinPosition();
		}

		/** override: set screen bounds */
		@Override
		public void setScreenUnits(float x, float y) {
			// update myself
			super.setScreenUnits(x, y);

			updateSkinPosition();
		}

		/** sets the storey below */
        public void setSupporter(Storey s) {
            storeyBelow = s;

            // With null, only this side is cleared; the old neighbour keeps its link back.
            if (s != null) {
                s.storeyAbove = this;
            }
        }

		/** sets the storey above */
        public void setSupporting(Storey s) {
            storeyAbove = s;
            if (s != null) {
                s.storeyBelow = this;
            }
        }

        
        /************************************************************
         ** Animation
         ************************************************************/
		/** game engine tick: update bounds etc... */
        public float tick(int tps) {
			// Read once per tick, before any move.
			final float fixedPoint = getFixedPointBelow();

            // check all falling stuff
            if (getBottom()!=fixedPoint) {
				// accelerate by gravity, without passing the fixed point
                float thisSpeed = Math.min(gravity/tps, fixedPoint-getBottom());
                setSpeed(0, speed.y + thisSpeed);

				// actual move
                move();

                // collision check with the fixedpoint (for altitude zero, or storey below)
                if (getBottom()>=fixedPoint) {
					// calculate time the storey took from (roughly) being thrown?
					float formulaTime = 2 * speed.y / gravity;
					
					// falling damage
					float fallingDamage = currentStructPoints * formulaTime;

					// apply 100% falling damage to this
					hit(fallingDamage);

					// apply the same damage to the storey below (if there is one, and this storey's
					// own leftover has not already destroyed it)
					if (storeyBelow != null && storeyBelow.currentStructPoints > 0) {
						// Falling damage is SP * 2 * speed / gravity. Speed 3, gravity 10 and SP
						// 50 give 50 * 0.6 = 30. That 30 goes to this storey and the same 30 to
						// the storey below, each then divided by its own hit resistance.
						storeyBelow.hit(fallingDamage);
					}

                    // Landing sets the bottom exactly on the fixed point, so the exact-equality
                    // contact checks see the storeys as touching.
                    setBottom(fixedPoint);
                    setSpeed(0, 0);
                }

                // update internal (for-screen) position
                updateSkinPosition();

				// the top storey defines the building height, unless its fall destroyed it and
				// removeStorey has already shrunk the building to the storey below
				if (this.storeyAbove==null && currentStructPoints > 0) {
					// Only the top storey resizes the building, which keeps the height running
					// from the bottom to this top.
					Building.this.setHeight(Building.this.getBottom() - getTop());
				}
            }

            // burn!
            if (pendingDamage>0) {
                // Per-tick burn is the smallest of SP, burnPerSec/tps and pending. At 10 per
                // second and 20 TPS that is 0.5, or only 0.2 if that is all that is pending.
                float burnDamage = Math.min(currentStructPoints, Math.min(burnPerSec/tps, pendingDamage));

                currentStructPoints -= burnDamage;
                pendingDamage -= burnDamage;
                burningForSecs += 1F/tps;
                animationPointer += (float) animationFPS /tps;

                // burned down?
                if (currentStructPoints==0) {
					// tell the building to remove me
                    Building.this.removeStorey(this, 0F);
                }
				// burning long enough to spread?
                else if (burningForSecs>=Building.fireSpreadAfterSecs) {
                    // After a full second of burning, fire spreads to one neighbour only, above
                    // first, and only on exact contact. The counter resets only on a spread, so
                    // with no touching neighbour it retries every tick.
                    if (storeyAbove!=null && storeyAbove.getBottom()==getTop()) {
						// fire spread to the storey above!
                        float burnDamageSpread = pendingDamage * Building.fireSpreadUpPercent;
						// With 10 pending, 4 goes up before the receiver's resistance, and this
						// storey sheds 4/1.8, about 2.22.
						pendingDamage -= burnDamageSpread/Building.fireSpreadMultiplicator;
                        storeyAbove.burn(burnDamageSpread);

						// reset the counter
                        burningForSecs = 0;
                    }
                    else if (storeyBelow!=null && storeyBelow.getTop()==getBottom()) {
						// fire spread to the storey below!
						float burnDamageSpread = pendingDamage * Building.fireSpreadDownPercent;
						// With 10 pending, 3 goes down and this storey sheds 3/1.8, about 1.67.
						pendingDamage -= burnDamageSpread/Building.fireSpreadMultiplicator;
                        storeyBelow.burn(burnDamageSpread);

						// reset the counter
						burningForSecs = 0;
                    }
                }
            }
            else {
				// reset the counter, otherwise it will count to infinity
                burningForSecs = 0;
            }
            
            return currentStructPoints;
        }

		/** updates the internal position of the graphics skin */
        public void updateSkinPosition() {
            // skinRect follows the bounds only when this runs: in the screen setters and while
            // falling.
            skinRect = getBoundsForScreen();
        }
    }
}
