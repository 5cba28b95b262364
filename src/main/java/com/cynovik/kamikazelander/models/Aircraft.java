package com.cynovik.kamikazelander.models;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.graphics.Rect;

import com.cynovik.kamikazelander.game.KLGameEngine;
import com.cynovik.kamikazelander.game.KLGameLevel;
import com.cynovik.kamikazelander.game.KLMultimediaProvider;
import com.cynovik.kamikazelander.player.KLPlayerProfile;

import java.util.HashMap;

/**
 * Aircraft model for Kamikaze Lander.
 * Represents all data and methods dealing with the player's aircraft.
 */
public class Aircraft extends ScreenObject {
    // Log tag
    public static final String LOG_TAG = "LSD Aircraft";
    // Fly modes
    public static final int MODE_FLYING = 0;
    /**
     * Mode values also index framePointers, which has five entries, so a new mode needs a larger
     * array there.
     */
    public static final int MODE_LANDING_AIR = 1;
    public static final int MODE_LANDING_GROUND = 2;
    public static final int MODE_EXPLODED = 3;
    public static final int MODE_LANDED = 4;
    // Directions
    public static final int LTR = 0;
    /**
     * Directions index the two-entry frame arrays, and turn flips them with 1 - direction, so they
     * must stay 0 and 1.
     */
    public static final int RTL = 1;
    // Bay statuses
    public static final int BAY_LOCKED = 0;
    /**
     * Only BAY_OPEN lets releaseBomb drop a bomb. BAY_BUSY is a reload countdown that tick ends by
     * opening the bay. BAY_LOCKED blocks openBombBay, closeBombBay, toggleBombBay and
     * setActiveBombSlot.
     */
    public static final int BAY_CLOSED = 1;
    public static final int BAY_BUSY = 2;
    public static final int BAY_OPEN = 3;

    // Global constants
    public static final int MAX_BOMB_SLOTS = 3;
    /**
     * Per-slot cap that loadBombs applies on top of the aircraft's weight and size limits.
     */
    public static final int MAX_BOMBS_PER_SLOT = 25;

    // Engine reference
    private final KLGameEngine engine;
    // Engine models references
    private final KLMultimediaProvider assets;
    private final KLGameLevel level;
    private final HashMap<String, BombParams> bombModels;
    private final KLPlayerProfile player;
    // Model-related level properties
    private final int bombSlotCount;
    private final int bombSizeLimit;
    private final int bombWeightLimit;
    private final float baseReloadTimeInSecs;
    private final float divePerTurn;
    private final float groundRunBeforeStop;
    private final float landingDescentDistance;
    private final float verticalSpeedPerSecs;
    private final float horizontalSpeedPerSecs;
    private final float landingInitiationAltitude;
    // Level-related level properties
    private final String[] bombSlotTypes;
    private final int[] bombSlotAmounts;
    // Level-related state properties
    private int activeBombSlot;
    private int bombsWeight;
    private int bombsSize;
    private int baseReloadTimeInTicks;
    private int timeTillReload;
    private int currentTPS;
    private int mode;
    private int bombBayStatus;
    private int direction;
    private float touchdownSpeed;
    private float groundRunSoFar;
    // Skin frames
    private final Bitmap[][] flyingFrames;
    private final Bitmap[][] landingFrames;
    private final Bitmap[][] landedFrames;
    private final Bitmap[][] explodedFrames;
    // Frame pointers
    private final int[] framePointers;


    /**
     * updateTPS(INITIAL_TPS) runs while currentTPS is still 0, so speeds start as per-second values
     * divided by 40 (4 per second becomes 0.1 per tick) and no pending reload is rescaled. setMode
     * comes before setDirection because setDirection resets the pointer of the current mode.
     */
    public Aircraft(PointF initialLocation, AircraftParams params, KLGameEngine engine) {
        super();

        // Initialize references to global models
        this.engine = engine;
        assets = engine.getMultimediaProvider();
        level = engine.getLevelDescriptor();
        bombModels = engine.getApplication().getBombModels();
        player = engine.getPlayerProfile();

        // Initialize level properties
        bombSlotCount = player.getBombSlotCount(params);
        bombSizeLimit = player.getBombSizeLimit(params);
        bombWeightLimit = player.getBombWeightLimit(params);
        baseReloadTimeInSecs = player.getBaseReloadTime(params);
        divePerTurn = player.getDivePerTurn(params);
        groundRunBeforeStop = player.getGroundRunBeforeStop(params);
        landingDescentDistance = player.getLandingDescentDistance(params);
        horizontalSpeedPerSecs = player.getMinimumFlyingSpeed(params);
        // Horizontal speed comes from the player's minimum flying speed, while vertical speed and
        // landing altitude come straight from params.
        verticalSpeedPerSecs =  params.speedY;
        landingInitiationAltitude = params.landingInitiationAltitude;

        // Set base size
        setSize(params.width, params.height);
        // Set initial location
        setTopLeft(initialLocation.x, initialLocation.y);
        // Set speed at current TPS
        updateTPS(KLGameEngine.INITIAL_TPS);

        // Initialize level variables' arrays
        bombSlotTypes = new String[bombSlotCount];
        bombSlotAmounts = new int[bombSlotCount];
        // Initialize other level variables
        activeBombSlot = -1;
        bombsWeight = 0;
        bombsSize = 0;

        // Load player skin frames
        Bitmap[] frames;
        frames = assets.getAircraftSkin(params, MODE_FLYING, LTR);
        flyingFrames = new Bitmap[2][];
        flyingFrames[LTR] = frames;
        frames = assets.getAircraftSkin(params, MODE_FLYING, RTL);
        flyingFrames[RTL] = frames;
        frames = assets.getAircraftSkin(params, MODE_LANDING_AIR, LTR);
        landingFrames = new Bitmap[2][];
        landingFrames[LTR] = frames;
        frames = assets.getAircraftSkin(params, MODE_LANDING_AIR, RTL);
        landingFrames[RTL] = frames;
        frames = assets.getAircraftSkin(params, MODE_LANDED, LTR);
        landedFrames = new Bitmap[2][];
        landedFrames[LTR] = frames;
        frames = assets.getAircraftSkin(params, MODE_LANDED, RTL);
        landedFrames[RTL] = frames;
        frames = assets.getAircraftSkin(params, MODE_EXPLODED, LTR);
        explodedFrames = new Bitmap[2][];
        explodedFrames[LTR] = frames;
        frames = assets.getAircraftSkin(params, MODE_EXPLODED, RTL);
        explodedFrames[RTL] = frames;

        // Start frame pointers
        framePointers = new int[5];
        // There is one pointer per mode, so each animation resumes where it stopped. Landing on
        // the ground and landed share landedFrames but keep separate pointers.
        framePointers[MODE_FLYING] = 0;
        framePointers[MODE_LANDING_AIR] = 0;
        framePointers[MODE_LANDING_GROUND] = 0;
        framePointers[MODE_LANDED] = 0;
        framePointers[MODE_EXPLODED] = 0;
        // Start flying
        setMode(Aircraft.MODE_FLYING);
        // Close the bomb bay
        setBombBayStatus(Aircraft.BAY_CLOSED);
        // Start flying left to right
        setDirection(Aircraft.LTR);
    }

    // Triggered externally
    // Close the bomb bay, if it is not locked
    public void closeBombBay() {
        if (bombBayStatus != Aircraft.BAY_LOCKED) {
            bombBayStatus = Aircraft.BAY_CLOSED;
        }
    }
    // Draw the current frame for the fly mode and direction
    public void draw(Canvas canvas) {
        Rect boundsForScreen = getBoundsForScreen();
        Bitmap[][] frames;
        switch (mode) {
            case MODE_LANDING_AIR:
                frames = landingFrames;
                break;
            case MODE_LANDING_GROUND:
            case MODE_LANDED:
                frames = landedFrames;
                break;
            case MODE_EXPLODED:
                frames = explodedFrames;
                break;
            default:
                frames = flyingFrames;
                break;
        }
        canvas.drawBitmap(frames[direction][framePointers[mode]], boundsForScreen.left,
                boundsForScreen.top, null);
        // Advance after drawing, and wrap by the frame count of the current direction.
        framePointers[mode] = ++framePointers[mode] % frames[direction].length;
    }
    // Return the active bomb slot
    public int getActiveBombSlot() {
        return activeBombSlot;
    }
    // Return the amount of bombs for a slot
    public int getBombAmount(int slotId) {
        // Out-of-range slots, including the -1 used before any load, and untyped slots report 0.
        return ((slotId >= bombSlotTypes.length) || (slotId < 0) ||
                (bombSlotTypes[slotId] == null)) ? 0 : bombSlotAmounts[slotId];
    }
    // Return the current bomb bay state
    public int getBombBayStatus() {
        return bombBayStatus;
    }
    // Return the current bomb slot count
    public int getBombSlotCount() {
        return bombSlotCount;
    }
    // Return the bomb type of a slot
    public String getBombType(int slotId) {
        return ((slotId >= bombSlotTypes.length) || (slotId < 0)) ? null : bombSlotTypes[slotId];
    }
    // Return the flying mode
    public int getMode() {
        return mode;
    }
    // Move to the landing altitude and start descending
    public void initiateLanding() {
        // Y grows downward with the ground line at 100 - groundAltitude, so this puts the bottom
        // landingInitiationAltitude above ground.
        setBottom(KLGameEngine.MAX_VER_UNITS - level.groundAltitude - landingInitiationAltitude);
        float x = speed.x;
        // t is the number of ticks needed to cover landingDescentDistance at the current
        // horizontal speed, in either direction, and the vertical speed loses the whole altitude
        // over it. Example: distance 20 at 0.5 per tick gives 40 ticks, and altitude 10 gives 0.25
        // per tick.
        float t = landingDescentDistance / Math.abs(x);
        setSpeed(x, landingInitiationAltitude / t);
        setMode(MODE_LANDING_AIR);
    }
    // Load bombs into a slot
    public int loadBombs(int bombSlot, BombParams params, int loadCount) {
        // Calculate maximum amount of bombs to load
        int freeBombWeight = bombWeightLimit - bombsWeight;
        // Returns how many bombs were actually loaded, clamped by free size, free weight and the
        // per-slot cap, in that order.
        int freeBombSize = bombSizeLimit - bombsSize;
        // If slot is out of range, exit
        if ((bombSlot < 0) || (bombSlot >= bombSlotCount)) {
            return 0;
        }
        // If the order exceeds free room, then calculate the maximum amount we can load
        int maxByContainer = (int)Math.floor((float)freeBombSize / (float)params.size);
        // Example: 10 free size units and bomb size 3 allow floor(3.33) = 3 bombs.
        if (loadCount > maxByContainer) {
            loadCount = maxByContainer;
        }
        // If it is too big, or it is too heavy, add less
        int maxByWeight = (int)Math.floor((float)freeBombWeight / (float)params.weight);
        if (loadCount > maxByWeight) {
            loadCount = maxByWeight;
        }
        // If it is a new type or an empty slot, create it
        if (bombSlotTypes[bombSlot] == null) {
            // An empty slot takes this bomb type even if the clamped count ends up 0, and this
            // class never clears it.
            bombSlotTypes[bombSlot] = params.id;
            bombSlotAmounts[bombSlot] = 0;
        } else {
            // If it's a different type, return an empty load
            if (!bombSlotTypes[bombSlot].equals(params.id)) {
                // A slot holds one bomb type only, so a different type loads nothing and changes
                // no totals.
                return 0;
            }
        }
        // If the order exceeds the slot's max amount, add what we can
        int freeSlotSpace = MAX_BOMBS_PER_SLOT - bombSlotAmounts[bombSlot];
        // Example: a slot holding 23 bombs accepts at most 2 more.
        if (loadCount > freeSlotSpace) {
            loadCount = freeSlotSpace;
        }
        // Load bombs and update room data
        bombSlotAmounts[bombSlot] += loadCount;
        bombsWeight += (loadCount * params.weight);
        bombsSize += (loadCount * params.size);
        // If it is an empty bomb bay, automatically set the active slot
        if (activeBombSlot < 0) {
            // Only the first load chooses the active slot; later loads leave it unchanged.
            activeBombSlot = bombSlot;
        }

        return loadCount;
    }
    // Open the bomb bay, if it is closed
    public void openBombBay() {
        // A busy or locked bay stays as it is; only tick turns a busy bay open. A bay closed while
        // reloading opens to its frozen countdown.
        if (bombBayStatus == Aircraft.BAY_CLOSED) {
            bombBayStatus = timeTillReload > 0 ? Aircraft.BAY_BUSY : Aircraft.BAY_OPEN;
        }
    }
    // Release the bomb
    public Bomb releaseBomb() {
        // Return the bomb if it is ready
        if (bombBayStatus != Aircraft.BAY_OPEN) {
            // A busy bay is still reloading.
            return null;
        }
        // If the slot is empty, exit
        if (getBombAmount(activeBombSlot) < 1) {
            // This also covers the -1 active slot before any load.
            return null;
        }
        // Get the bomb model
        String bombId = bombSlotTypes[activeBombSlot];
        BombParams params = bombModels.get(bombId);
        // Reduce the amount of bombs left
        bombSlotAmounts[activeBombSlot]--;
        // Reduce the weight of bombs loaded
        bombsWeight -= params.weight;
        // Reduce the size of bombs loaded
        bombsSize -= params.size;
        // Update the bomb bay status and reload time
        timeTillReload = Math.round(baseReloadTimeInTicks * params.reloadTimeFactor);
        // Each release starts a reload. Example: a 1 second base at 40 TPS is 40 ticks, and factor
        // 1.5 makes it 60.
        setBombBayStatus(Aircraft.BAY_BUSY);
        // Start the bomb's middle half its height below the middle of the aircraft's bottom
        float bombYMid = bounds.bottom + params.height / 2f;
        float acMiddleX = (bounds.left + bounds.right) / 2f;
        // Return a new instance
        Bomb bomb = new Bomb(bombYMid, acMiddleX, params, engine);
        // The bomb takes the aircraft's screen scale and offset so both draw in the same frame.
        // Its tick rate still has to be set through initTPS.
        bomb.setScreenUnits(screenUnits.x, screenUnits.y);
        bomb.setScreenOffset(screenOffset.x, screenOffset.y);
        return bomb;
    }
    // Set the active slot
    public boolean setActiveBombSlot(int activeSlot) {
        // Slot changes are refused while the bay is locked.
        if (getBombBayStatus() == BAY_LOCKED) {
            return false;
        }
        // If the active slot is invalid or empty, exit
        if ((activeSlot < 0) || (activeSlot >= bombSlotTypes.length) || (bombSlotTypes[activeSlot] == null)) {
            return false;
        }
        // Selecting any typed slot, even the current one or one with no bombs left, restarts the
        // reload with that type's factor.
        BombParams params = bombModels.get(bombSlotTypes[activeSlot]);
        timeTillReload = Math.round(baseReloadTimeInTicks * params.reloadTimeFactor);
        setBombBayStatus(BAY_BUSY);
        activeBombSlot = activeSlot;
        return true;
    }
    // Set the bay status
    public void setBombBayStatus(int status) {
        bombBayStatus = status;
    }
    // Set direction
    public void setDirection(int direction) {
        if (direction != this.direction) {
            // Reset because the other direction's frame array may be shorter, and the old pointer
            // could run past it.
            framePointers[mode] = 0;
        }
        this.direction = direction;
    }
    // Set fly mode
    public void setMode(int mode) {
        // Frame pointers are kept per mode, so no reset is needed here.
        this.mode = mode;
    }
    // Trigger a tick
    public int tick(int currentTPS) {
        // Re-calculate speed model if TPS changed
        if (currentTPS != this.currentTPS) {
            // Speeds and reload counters are per tick, so a rate change rescales them.
            updateTPS(currentTPS);
        }
        // Move
        move();
        // move() already ran with the previous speed, so the speed set below applies from the next
        // tick.
        if (mode == MODE_LANDING_GROUND) {
            // Count the distance ran by the aircraft
            groundRunSoFar += Math.abs(speed.x);
            // Calculate how much is left
            float groundRunLeft = groundRunBeforeStop - groundRunSoFar;
            // If we are there, stop
            if (groundRunLeft <= 0) {
                setMode(MODE_LANDED);
                setSpeed(0, 0);
            } else {
                // Otherwise calculate the speed by divider
                float speedDivider = groundRunLeft + 1;
                // Speed falls linearly with the remaining run and keeps the touchdown sign.
                // Example: touchdown 0.5, run limit 10 and 6 left gives 0.5 * 7 / 10 = 0.35.
                setSpeed(touchdownSpeed * speedDivider / groundRunBeforeStop, 0);
            }
        }
        // If we have a bomb reload in place
        if (bombBayStatus == BAY_BUSY) {
            // Reduce the reload time left
            timeTillReload--;
            // If the reload time left is over, mark the bomb bay as open
            if (timeTillReload <= 0) {
                // When the countdown ends, the bay opens without a separate open request.
                setBombBayStatus(BAY_OPEN);
                timeTillReload = 0;
            }
        }

        // The mode is returned so the caller can react once the aircraft has stopped.
        return mode;
    }
    // Toggle the bomb bay status, if it's not locked
    public void toggleBombBay() {
        // If it is closed, request to open
        if (bombBayStatus == BAY_CLOSED) {
            // Closing a busy bay freezes its countdown, since tick only counts down while busy, and
            // openBombBay goes on with that countdown.
            openBombBay();
        } else if (bombBayStatus != BAY_LOCKED) {
            // If it is open or busy, request to close
            setBombBayStatus(BAY_CLOSED);
        }
        // Otherwise do nothing
    }
    // Trigger touchdown
    public void touchDown() {
        // Begin measuring ground run
        groundRunSoFar = 0;
        // Memorize speed at touchdown
        touchdownSpeed = speed.x;
        // Stop on ground
        setBottom(KLGameEngine.MAX_VER_UNITS - level.groundAltitude);
        // Horizontal speed is kept, and was memorised with its sign, so the ground run decelerates
        // in the same direction.
        setSpeed(speed.x, 0);
        setMode(MODE_LANDING_GROUND);
    }
    // Turn
    public void turn() {
        // Dive
        setBottom(bounds.bottom + divePerTurn);
        // Turn left or right
        setDirection(1 - direction);
        // Turn horizontal speed
        setSpeed(-getSpeedX(), getSpeedY());
    }

    // Internal stuff
    // Update TPS and adjust speed and all time-related stuff
    public void updateTPS(int toTps) {
        // If we do not have a current TPS yet, then initialize the speed to minimum one
        if (currentTPS == 0) {
            // Initialize per TPS units
            setSpeed(horizontalSpeedPerSecs / toTps, verticalSpeedPerSecs / toTps);
        } else {
            // Normalise speed at target TPS (it may have been different)
            setSpeed(speed.x * currentTPS / toTps, speed.y * currentTPS / toTps);
        }
        // Normalise reload times to ticks at target TPS
        baseReloadTimeInTicks = Math.round(baseReloadTimeInSecs * toTps);
        // Remaining reload keeps its real duration: 20 ticks left at 40 TPS become 10 at 20 TPS,
        // truncated by integer division. Speeds scale the same way, so 0.1 per tick at 40 TPS
        // becomes 0.2 at 20.
        if (timeTillReload > 0) {
            timeTillReload = timeTillReload * toTps / currentTPS;
        }

        // Stored last because the rescaling above needs the old rate.
        currentTPS = toTps;
    }
}
