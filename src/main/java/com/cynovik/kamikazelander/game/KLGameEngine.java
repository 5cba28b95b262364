package com.cynovik.kamikazelander.game;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.res.ResourcesCompat;

import com.cynovik.kamikazelander.KLApplication;
import com.cynovik.kamikazelander.R;
import com.cynovik.kamikazelander.models.Aircraft;
import com.cynovik.kamikazelander.models.AircraftParams;
import com.cynovik.kamikazelander.models.AnimatedPatch;
import com.cynovik.kamikazelander.models.Bomb;
import com.cynovik.kamikazelander.models.BombParams;
import com.cynovik.kamikazelander.models.Building;
import com.cynovik.kamikazelander.models.BuildingParams;
import com.cynovik.kamikazelander.models.Explosion;
import com.cynovik.kamikazelander.player.KLPlayerProfile;
import com.cynovik.kamikazelander.utils.HelpMask;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

/**
 * The KLGameEngine is the core component of a game session. It is the main controller for all on-screen elements of the game
 * and it implements listeners for User Interface Events coming from the Android system.
 * It implements the SurfaceHolder.Callback interface, and it registers itself with the host SurfaceView instance.
 * The game engine uses direct on-canvas graphics rendering instead of Android components.
 */
public class KLGameEngine implements SurfaceHolder.Callback, View.OnTouchListener {
    public static final String LOG_TAG = "LSD GameEngine";

    // Game Design Constants
    public static final int MAX_VER_UNITS   = 100;    // this means, all ground objects are sized/positioned on 100 vertical increments.
    public static final int INITIAL_TPS     = 40;      // default value of ticks-per-second processed by our engine.
    /**
     * This must equal MAX_VER_UNITS * GAME_ASPECT_RATIO (100 * 1.5 = 150), or the horizontal edge
     * checks in tick() will not match what is drawn.
     */
    private final int MAX_HOR_UNITS = 150;  // horizontal size of the game area in game units
    private final float GAME_ASPECT_RATIO = 1.5f;  // aspect ratio of the game area. Adjust MAX_HOR_UNITS if reset.
    private final float DASHBOARD_WIDTH_CM;  // Width of the dashboard in centimeters when displayed.

    // Game objects
    private final KLGameActivity hostActivity;
    private final SurfaceView gameView;
    private final SurfaceHolder gameSurfaceHolder;
    private final KLApplication app;
    private final DisplayMetrics displayMetrics;

    private final KLGameLevel level;            // The level to use for this game
    private final KLGameResults gameStats;      // The results collected during this game
    private KLMultimediaProvider assets;        // The multimedia provider responsible for loading/storing/serving our multimedia
    private KLMetronome metronome;              // The metronome keeps the game alive, and only exists during a session
    private final KLPlayerProfile player;       // The player who's the current owner of the game session

    // Game models (objects)
    private Building[] buildings;
    private int activeBombSlot;  // index of the bomb slot selected
    private ArrayList<Bomb> bombs;          // The array of bombs in flight at any one time
    private ArrayList<Explosion> explosions;  // The current list of explosions
    private ArrayList<AnimatedPatch> fireballs; // The Fireballs (insignificant visual effects patches)
    private Aircraft aircraft;

    // Skeleton of Game Screen
    private int gameAreaWidth;      // actual available width of the game area not including dashboard
    private int gameAreaHeight;     // actual available height of the game area
    private int gameAreaLeftOffset; // X-pixels offset the game area needs from the left edge of the screen
    private int gameAreaTopOffset;  // Y-pixels offset the game area needs from the top of the screen

    private int controlAreaWidth;    // the width of the control that we draw to and which prints over the buildings canvas
    private int controlAreaHeight;   // the height of the control that we draw to and which prints over the buildings canvas
    private int controlAreaLeftOffset; // X-pixels offset the control area needs to be placed from the left edge of the screen
    private int controlAreaTopOffset; // Y-pixels offset the control area needs to be placed from the top edge of the screen
    private int dashboardWidth;   // the width of the dashboard on-screen (shorter than controlArea since overlapping sidebars)
    private int dashboardSlotOverlay;  // the size of the overlay needed for sidebars on top of buildings
    private Rect[] dashboardSlotBoxes;
    private Rect[] dashboardBombSlotCounterBoxes;
    private Point landingSwitchLeftTop;
    private Point statusLightLeftTop;
    private Point[] bombCounterLeftTop;  // leftTop point of the scaled counters for each bomb bay
    private Point[] bayIndicatorLeftTop;  // leftTop point of the scaled indicators for each bomb bay
    private Point upperBackgroundTopLeft;  // upper-left corner for the upper background of the game area
    private Point lowerBackgroundTopLeft;  // upper-left corner for the lower background of the game area
    private Point windIconLeftTop;

    // DICTIONARIES
    private int bombSlotCount;
    private final int STANDARD_SLOTS = 2;
    private final int SLOT_BAY_STATUS = 0;
    private final int SLOT_LANDING = 1;
    private boolean[] slotInUse;
    private final Resources res;
    private final Locale localeToUse;
    private int windIconToUse;
    private boolean landingScheduled = false;
    private boolean noMoreBuildings = false;
    private Bitmap dashboardStaticBase;
    private Bitmap[] scaledWindIcons; // The bitmap for the scaled wind icon
    private Bitmap[] scaledCounters; // the scaled bomb counter bitmap for each bomb bay
    private Bitmap[] scaledSwitches; // pointer to the bitmap for the scaled landing switch
    private Bitmap[] scaledLights;   // pointer to the bitmap for the scaled bomb bay status light
    private Bitmap[] scaledIndicators; // the array of pointers to the scaled bitmap for the indicators for each of the bomb bays
    private Bitmap upperBackground;  // pointer to the scaled upper background that is displayed statically
    private Bitmap lowerBackground;  // pointer to the scaled lower background drawn statically below the ground line

    // other important variables
    private float screenUnitSize;   // the result of a bit of math: how many pixels each game unit uses.
    private float groundZeroUnits;  // the Y position of the ground in game units
    private int currentTPS = INITIAL_TPS;         // the current game speed as in TPS used for performing game calculations
    private float dpSize;  // factor of density-per-pixels for this screen
    public final float CM_PER_INCH = 2.54f;
    private HelpMask helpMask;

    /** Constructor sets up a game */
    public KLGameEngine(KLGameActivity activity, SurfaceView view, int levelNumber) {
        hostActivity = activity;
        gameView = view;
        app = (KLApplication) activity.getApplication();
        displayMetrics = app.getDisplayMetrics();
        level = new KLGameLevel(app.getApplicationContext(), levelNumber);
        gameStats = new KLGameResults(level);
        player = app.getPlayerProfile();
        player.registerGameStart(gameStats);

        res = app.getResources();
        localeToUse = app.getLocale();

        // Attach the View callback to this class so that we can listen to mystical events from its surface
        gameSurfaceHolder = view.getHolder();
        // The engine listens for surface events and reacts when the surface is created, which
        // triggers init() and the start dialog.
        gameSurfaceHolder.addCallback(this);
        // Attach the view to this class for listening to UserInterface events. For now only onTouch().
        view.setOnTouchListener(this);
        // The resource is in millimetres, so dividing by 10 gives centimetres; 15 mm becomes 1.5
        // cm. It has to be set here, before initialScreenMeasurements() reads it.
        DASHBOARD_WIDTH_CM = res.getInteger(R.integer.game_dashboard_width_mm) / 10.0f;

        // cache the help mask for dialog reference
        helpMask = new HelpMask(activity, 0);
    }

    /**
     * Goes on with the game. A stopped metronome thread cannot be started again, so startGame()
     * sets a new one ticking the same models.
     */
    public void continueGame() {
        startGame();
    }

    /**
     * Create a @Fireball@ to be animated, and add it to the layers for "cosmetic" effects
     * @param type the frame name prefix of the animation
     * @param lifespan the lifespan of the animation
     * @param bounds the screen area covered by the animation
     */
    public void createFireball(String type, float lifespan, Rect bounds) {
        // Animation frames are looked up by the type followed by an underscore and scaled to the
        // bounds.
        Bitmap[] frames = assets.getAllFrames(type + "_", bounds.width(), bounds.height());
        AnimatedPatch fireball = new AnimatedPatch(frames, new Point(bounds.left, bounds.top), lifespan);
        fireballs.add(fireball);
    }

    /**
     * Redraw the canvas with the current state of the models (buildings and bombs).
     */
    public void draw() {
        if (gameSurfaceHolder == null) return;

        // lockCanvas returns null when the surface is not available, and that frame is skipped.
        Canvas c = gameSurfaceHolder.lockCanvas(null);
        if (c == null) return;
        // Clipping from the control area's top-left to the game area's bottom-right keeps every
        // layer out of the side margins around the letterboxed layout.
        c.clipRect(controlAreaLeftOffset, controlAreaTopOffset, gameAreaLeftOffset + gameAreaWidth, gameAreaTopOffset + gameAreaHeight);

        // Paint in order
        c.drawBitmap(upperBackground, upperBackgroundTopLeft.x, upperBackgroundTopLeft.y, null);

        // draw buildings
        for (Building building : buildings) {
            building.draw(c);
        }

        // draw bombs in flight
        for (int i=0; i < bombs.size(); i++) {
            bombs.get(i).draw(c);
        }
        aircraft.draw(c);

        // draw explosions
        for (Explosion x : explosions) {
            x.draw(c);
        }

        // draw fireballs if any
        for (AnimatedPatch f : fireballs) {
            f.draw(c);
        }

        // draw ground
        c.drawBitmap(lowerBackground, lowerBackgroundTopLeft.x, lowerBackgroundTopLeft.y, null);
        if (windIconToUse > -1) {
            c.drawBitmap(scaledWindIcons[windIconToUse], windIconLeftTop.x, windIconLeftTop.y, null);
        }

        // Now paint the dashboard
        c.drawBitmap(renderDashboard(), controlAreaLeftOffset, controlAreaTopOffset, null);

        // wrap up
        gameSurfaceHolder.unlockCanvasAndPost(c);
    }

    public KLApplication getApplication() {
        return app;
    }

    public int getCurrentTPS() {
        return currentTPS;
    }

    /**
     * This is just a convenience method to return the @level.gravity@
     * @return a float = the gravitational acceleration on this level
     */
    public float getGravity() {
        return level.gravity;
    }

    public KLGameLevel getLevelDescriptor() { return level; }

    public KLMultimediaProvider getMultimediaProvider() {
        return assets;
    }

    public KLPlayerProfile getPlayerProfile() {
        return player;
    }

    /**
     * Just a stupid getter
     *
     * @return the wind force on this level (a float). If the wind is 0, there is no wind.
     */
    public float getWind() {
        return level.windForce;
    }

    /**
     * When a UI event that requires stopping the game happens, we must call stopGame(), but we must also
     * be able to resume at some point, or otherwise clean up.
     */
    public void handleGameInterruptRequest() {
        stopGame();  // stop game
        showGameInterruptDialog();  // show pause menu dialog with options
    }

    /**
     * Initializations for the start of the game session
     */
    public void init() {
        initialScreenMeasurements();
        assets = new KLMultimediaProvider(app, screenUnitSize);
        initModels();
        initGraphics();
    }

    public void initGraphics() {
        // 1. Set up the skeleton of game driven by the degrees of freedom of the device screen as surveyed at creation time
        Typeface stencilFont = ResourcesCompat.getFont(hostActivity, R.font.stencil);
        final int dashPadding = Math.round(dpSize * 5);
        // Each slot is at most as tall as the dashboard is wide, and at most a fifth of the height
        // left after four paddings. For example, a 1000 px height and 13 px padding give (1000 -
        // 52) / 5 = 189.6, rounded to 190.
        final int totalSlotBoxHeight = Math.min(dashboardWidth + dashboardSlotOverlay,
                Math.round((controlAreaHeight - dashPadding * 4) / 5f));
        final int iconPadding = Math.round(totalSlotBoxHeight / 20f);
        final int slotTopPadding = Math.round(totalSlotBoxHeight / 6f);
        dashboardSlotBoxes = new Rect[5];
        // Slot boxes for the two standard slots at the beginning
        Rect[] scaledBombIconBox = new Rect[3];
        dashboardBombSlotCounterBoxes = new Rect[3];
        Rect[] scaledActiveSlotIndicatorFrame = new Rect[3];
        Point[] slotTitlePosition = new Point[5];

        dashboardSlotBoxes[0] = new Rect(0,
                dashPadding,
                dashboardWidth + dashboardSlotOverlay,
                dashPadding + totalSlotBoxHeight);
        dashboardSlotBoxes[1] = new Rect(0,
                controlAreaHeight - dashPadding - totalSlotBoxHeight,
                dashboardWidth + dashboardSlotOverlay,
                controlAreaHeight - dashPadding);
        // Slot Boxes for each of the three bomb bays
        for (int i = STANDARD_SLOTS; i < 5; i ++) {
            int index = i - STANDARD_SLOTS;
            // The three bay boxes are stacked directly under the status slot, one padding further
            // down. With a 190 px slot and 13 px padding, the status slot is 13..203, bay A
            // 216..406, B 406..596 and C 596..786, and the landing slot sits at the bottom,
            // 797..987.
            dashboardSlotBoxes[i] = new Rect(0,
                    dashPadding * 2 + (index + 1) * totalSlotBoxHeight,
                    dashboardWidth + dashboardSlotOverlay,
                    dashPadding * 2 + (index + 2) * totalSlotBoxHeight);
            scaledBombIconBox[index] = new Rect(dashboardSlotBoxes[i].left,
                    dashboardSlotBoxes[i].top + slotTopPadding + 2 * iconPadding,
                    dashboardSlotBoxes[i].left + Math.round((dashboardWidth + dashboardSlotOverlay) / 2f),
                    dashboardSlotBoxes[i].bottom - iconPadding);
            dashboardBombSlotCounterBoxes[index] = new Rect(scaledBombIconBox[index].right,
                    scaledBombIconBox[index].top,
                    dashboardSlotBoxes[i].right - 2 * iconPadding,
                    dashboardSlotBoxes[i].bottom - iconPadding);
            Pair<Rect, Bitmap> result = assets.getBitmapForContainer(R.drawable.counter_frame, dashboardBombSlotCounterBoxes[index]);
            // The counter box is replaced by the rectangle the scaled counter frame actually
            // fills. The indicator frame below and updateBombCounter() both depend on this
            // adjusted box.
            dashboardBombSlotCounterBoxes[index] = result.first;

            // the active slot indicator sits above the counter box
            scaledActiveSlotIndicatorFrame[index] = new Rect(dashboardBombSlotCounterBoxes[index].left,
                    dashboardSlotBoxes[i].top + iconPadding * 2,
                    dashboardBombSlotCounterBoxes[index].right,
                    dashboardBombSlotCounterBoxes[index].top - iconPadding);
        }

        // 2. Scale stuff to reflect the skeleton we just drew.
        // 2.1 Scale counters to fit the boxes we created; these get rebuilt every time a bomb is dropped
        scaledCounters = new Bitmap[3];
        bombCounterLeftTop = new Point[3];

        // 2.2 Scale lights to fit into the status box and store their position in statusLightLeftTop
        Drawable[] lights = assets.getLights();
        scaledLights = new Bitmap[lights.length];
        Rect lightBox = new Rect(dashboardSlotBoxes[0].left + iconPadding,
                dashboardSlotBoxes[0].top + slotTopPadding + 2 * iconPadding,
                dashboardSlotBoxes[0].right - iconPadding,
                dashboardSlotBoxes[0].bottom - iconPadding);
        for (int i = 0; i < lights.length; i ++) {
            Pair<Rect, Bitmap> result = assets.getBitmapForContainer(lights[i], lightBox);
            scaledLights[i] = result.second;
            // Every light is scaled into the same box, and only the last position is kept. All
            // light bitmaps are drawn at that one point.
            statusLightLeftTop = new Point(result.first.left, result.first.top);
        }

        // 2.3 Scale indicators to fit into the frame of the first bay, the other bays are placed one slot lower each
        scaledIndicators = new Bitmap[lights.length];
        bayIndicatorLeftTop = new Point[3];
        for (int i = 0; i < lights.length; i ++) {
            // The bay indicators reuse the light drawables, scaled into bay A's frame only. Bays B
            // and C are offset by whole slot heights, which matches the spacing of the bay boxes.
            Pair<Rect, Bitmap> result = assets.getBitmapForContainer(lights[i], scaledActiveSlotIndicatorFrame[0]);
            scaledIndicators[i] = result.second;
            bayIndicatorLeftTop[0] = new Point(result.first.left, result.first.top);
        }
        for (int b = 1; b < 3; b ++) {
            bayIndicatorLeftTop[b] = new Point(bayIndicatorLeftTop[0].x, bayIndicatorLeftTop[0].y + b * totalSlotBoxHeight);
        }

        // 2.4 Scale switches to fit into the switch boxes
        Drawable[] switches = assets.getSwitches();
        scaledSwitches = new Bitmap[switches.length];
        Rect switchBox = new Rect(dashboardSlotBoxes[1].left + iconPadding,
                dashboardSlotBoxes[1].top + slotTopPadding + 2 * iconPadding,
                dashboardSlotBoxes[1].right - iconPadding,
                dashboardSlotBoxes[1].bottom - iconPadding);
        for (int i = 0; i < switches.length; i ++) {
            Pair<Rect, Bitmap> result = assets.getBitmapForContainer(switches[i], switchBox);
            scaledSwitches[i] = result.second;
            landingSwitchLeftTop = new Point(result.first.left, result.first.top);
        }

        // 3.0 produce the positions for the slot titles
        for (int i = 0; i < 5; i ++) {
            slotTitlePosition[i] = new Point(dashboardSlotBoxes[i].left + iconPadding,
                    dashboardSlotBoxes[i].top + iconPadding + slotTopPadding);
        }

        // 3.1 Fill in the dashboard static base
        Paint typeset = new Paint();
        typeset.setColor(res.getColor(R.color.black));
        typeset.setTextSize(slotTopPadding);
        typeset.setTypeface(stencilFont);
        String[] slotTitle = new String[5];
        slotTitle[0] = res.getString(R.string.slot_title_status);
        slotTitle[1] = res.getString(R.string.slot_title_landing);
        for (int i = 0; i < 3; i ++)
            slotTitle[i + STANDARD_SLOTS] = res.getString(R.string.slot_title_bays, String.valueOf((char)(65 + i)));
        // This static base is painted once here, then changed in place by updateBombCounter() and
        // updateSlotIndicators(), and copied for every frame in renderDashboard(). It must exist
        // before the slot loop below draws onto it.
        dashboardStaticBase = Bitmap.createBitmap(displayMetrics, controlAreaWidth, controlAreaHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(dashboardStaticBase);

        Drawable background = assets.getGameDashboardBackground();
        Drawable overlay = assets.getGameDashboardSlotBackground();
        background.setBounds(0, 0,
                dashboardWidth,
                controlAreaHeight);
        background.draw(canvas);

        // Overlays and titles are drawn only for the two standard slots and the bays this aircraft
        // has. Unused bays stay plain background.
        for (int i = 0; i < STANDARD_SLOTS + bombSlotCount; i ++) {
            overlay.setBounds(dashboardSlotBoxes[i]);
            overlay.draw(canvas);
            canvas.drawText(slotTitle[i], slotTitlePosition[i].x,
                    slotTitlePosition[i].y, typeset);
        }
        // basic rendering complete, icons to fill later

        Drawable[] bombDrawables = new Drawable[bombSlotCount];
        slotInUse = new boolean[3];
        for (int i = 0; i < bombSlotCount; i ++) {
            String bombType = aircraft.getBombType(i);
            if (bombType != null) {
                slotInUse[i] = true;
                bombDrawables[i] = assets.getBombIcon(bombType);
                KLMultimediaProvider.setBoundsForDrawable(bombDrawables[i], scaledBombIconBox[i]);
                updateBombCounter(i);
                bombDrawables[i].draw(canvas);
            } else {
                slotInUse[i] = false;
                Drawable t = assets.getEmptySlotIcon();
                KLMultimediaProvider.setBoundsForDrawable(t, dashboardSlotBoxes[i + STANDARD_SLOTS].left + iconPadding,
                        slotTitlePosition[i + STANDARD_SLOTS].y + iconPadding,
                        dashboardSlotBoxes[i + STANDARD_SLOTS].right - iconPadding,
                        dashboardSlotBoxes[i + STANDARD_SLOTS].bottom - iconPadding);
                t.draw(canvas);
            }
            // This redraws the indicators of every slot marked in use so far. Slots later in the
            // loop are still false and are skipped until their turn.
            updateSlotIndicators();
        }

        // 3.5 Set the ground Zero units and the bounding rect on background image to clip for drawing
        groundZeroUnits = MAX_VER_UNITS - level.groundAltitude;
        int windIconSize = Math.round(res.getDimension(R.dimen.game_wind_icon_size));
        // scale wind icons to scaledWindIcons (this doesn't depend on level)
        Drawable[] windIcons = assets.getWindIndicators();
        scaledWindIcons = new Bitmap[windIcons.length];
        Rect windBounds = new Rect(gameAreaLeftOffset + gameAreaWidth - dashPadding - windIconSize,
                gameAreaTopOffset + dashPadding, gameAreaLeftOffset + gameAreaWidth - dashPadding, gameAreaTopOffset + dashPadding + windIconSize);
        for (int i = 0; i < windIcons.length; i ++) {
            Pair<Rect, Bitmap> result = assets.getBitmapForContainer(windIcons[i], windBounds);
            scaledWindIcons[i] = result.second;
            windIconLeftTop = new Point(result.first.left, result.first.top);
        }


        // Scale backgrounds of the level's design variant to use-bitmaps and clip bounds.
        String useVariant = level.designVariant;
        Drawable[] backgrounds = assets.getBackgrounds(useVariant);
        Rect backgroundBounds = new Rect(gameAreaLeftOffset, gameAreaTopOffset, gameAreaLeftOffset + gameAreaWidth, gameAreaTopOffset + gameAreaHeight);
        Pair<Rect, Bitmap> result = assets.getBitmapForContainer(backgrounds[0], backgroundBounds);
        upperBackground = result.second;
        upperBackgroundTopLeft = new Point(result.first.left, result.first.top);

        // The lower background covers only the strip from the ground line to the bottom of the
        // game area. draw() paints it after the moving objects, so it hides anything below the
        // ground.
        Rect lowerBackgroundBounds = new Rect(gameAreaLeftOffset, gameAreaTopOffset + Math.round(groundZeroUnits * screenUnitSize),
                gameAreaLeftOffset + gameAreaWidth, gameAreaTopOffset + gameAreaHeight);
        lowerBackground = Bitmap.createBitmap(displayMetrics, lowerBackgroundBounds.width(), lowerBackgroundBounds.height(), Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(lowerBackground);
        backgrounds[1].setBounds(0, 0, lowerBackgroundBounds.width(), lowerBackgroundBounds.height());
        backgrounds[1].draw(c);
        lowerBackgroundTopLeft = new Point(lowerBackgroundBounds.left, lowerBackgroundBounds.top);
    }

    /**
     * Load the default models of aircraft and building(s) available at this level, and initialize their state and
     * memory ready for the start of the session.
     */
    public void initModels() {
        // Init empty lists for bombs in flight
        bombs = new ArrayList<>();
        explosions = new ArrayList<>();
        fireballs = new ArrayList<>();

        // Init wind icon to use for this level. The wind level is always between -10.0 and +10.0 in the whole game.
        int windIndex;
        // The icon index is the first stage strictly greater than the wind force. For example, -3
        // gives 2, 7 gives 4 and -10 gives 1; only forces below -10 give 0.
        float[] windStages = {-10.0f, -5.0f, 0.0f, 5.0f, 10.0f};
        // -1 means no wind, and draw() then skips the wind icon.
        windIconToUse = -1;
        if (level.windForce != 0.0f) {
            // There is wind...
            for (windIndex = 0; windIndex < 5; windIndex++) {
                if (level.windForce < windStages[windIndex])
                    break;
            }
            windIconToUse = windIndex;
        }

        // Init the buildings available at this level.
        HashMap<String, BuildingParams> buildingModels = app.getBuildingModels();
        buildings = new Building[level.buildingCount];
        // offset is the x in units where the previous building ends, and buildingOffset is the gap
        // after it. For example, a gap of 5 with a width of 20 puts the first building at 5..25,
        // and the next gap is counted from 25. The int cast drops any fractional part.
        for (int i=0, offset=0, maxStrength = 0; i<level.buildingCount; i++) {
            // Find in the @models@ dictionary from KLApplication the @Building@ as specified in the level to be at position @offset@
            BuildingParams newModel = buildingModels.get(level.buildingType[i]);
            float position = offset + level.buildingOffset[i];
            if (position + newModel.width > MAX_HOR_UNITS) {
                Log.w(LOG_TAG, "Building #" + i + " won't fit the game area!");
            }
            // The building's base y equals groundZeroUnits as computed in initGraphics(), so
            // buildings stand on the drawn ground line.
            buildings[i] = new Building(new PointF(position, MAX_VER_UNITS - level.groundAltitude),
                                        level.buildingHeight[i],
                                        newModel, this);
            buildings[i].setScreenOffset(gameAreaLeftOffset, gameAreaTopOffset);
            buildings[i].setScreenUnits(screenUnitSize, screenUnitSize);
            // sum up this building's offset and current strength into the resp. control variables
            offset = (int) (position + newModel.width);
            maxStrength += buildings[i].getCurrentSP();
            // The total strength is stored only after the last building. The zero-building case
            // below covers the loop never running.
            if (i == level.buildingCount - 1) {
                gameStats.setTotalBuildingSP(maxStrength);
            }
        }
        if (level.buildingCount == 0) {
            gameStats.setTotalBuildingSP(0);
        }

        // Init the model of the aircraft used at this level.
        AircraftParams newModel = app.getAircraftModels().get("a");
        aircraft = new Aircraft(new PointF(2, MAX_VER_UNITS - level.planeStartAltitude), newModel, this);
        aircraft.setScreenOffset(gameAreaLeftOffset, gameAreaTopOffset);
        aircraft.setScreenUnits(screenUnitSize, screenUnitSize);

        // Init the bombs in the plane's bombBay. The maximum slots available is dictated by the player profile.
        bombSlotCount = player.getBombSlotCount(newModel);
        // The player's default ordnance fills the slots in order
        ArrayList<Pair<String, Integer>> defaultBombs = player.getDefaultOrdnance();

        HashMap<String, BombParams> bombModels = app.getBombModels();
        int i=0;
        // i is increased before the lookup, so entry n always goes to slot n. An unknown model
        // leaves its slot empty without shifting later entries.
        while (i < bombSlotCount && defaultBombs.size() > i) {
            Pair<String, Integer> bombEntry = defaultBombs.get(i++);
            BombParams selectedModel = bombModels.get(bombEntry.first);
            if (selectedModel == null) {
                // unknown bomb model: leave the slot empty
                continue;
            }
            aircraft.loadBombs(i-1, selectedModel, bombEntry.second);
        }
        activeBombSlot = aircraft.getActiveBombSlot();
        // Bay status doubles as the index into scaledLights in renderDashboard(), and
        // initNewBomb() treats only BAY_OPEN as open.
        aircraft.setBombBayStatus(Aircraft.BAY_OPEN);  // open the bomb bays
    }

    public void initNewBomb() {
        if (metronome != null && metronome.isRunning()) {  // then...
            Bomb deployedBomb = aircraft.releaseBomb(); // Plane sends out the bomb which is ASSIGNED TO THIS GAME
            if (deployedBomb != null) {
                // the bomb starts with the horizontal speed of the plane and no vertical speed
                deployedBomb.setSpeed(aircraft.getSpeedX(), 0);
                // The bomb must work with the engine's current TPS so that its per-tick steps
                // match the other models.
                deployedBomb.initTPS(currentTPS);
                gameStats.bombDropped(deployedBomb);

                // Then add the deployed bomb to the bombs in flight
                bombs.add(deployedBomb);
                // update the bomb counter.
                updateBombCounter(activeBombSlot);
            } else {
                if (aircraft.getBombBayStatus() != Aircraft.BAY_OPEN) {
                    requestGameMessage("Bomb Bay is not open");
                } else {
                    requestGameMessage("Bomb is not available");
                }
            }
        }
    }

    public void initialScreenMeasurements() {
        // Screen measurement and configuration.
        // We put the main game UI onto a canvas that scales itself against the highest width or height for each device

        // 1. Obtain the screen object, utilities, and set up things for the main game canvas....
        Rect frame = new Rect();
        Window window = hostActivity.getWindow();
        window.getDecorView().getWindowVisibleDisplayFrame(frame);

        dpSize = displayMetrics.density;
        // This converts the dashboard width from centimetres to pixels at the screen's dpi. For
        // example, 420 dpi with 1.5 cm gives 420 / 2.54 * 1.5, about 248 px.
        dashboardWidth = Math.round(displayMetrics.densityDpi / CM_PER_INCH * DASHBOARD_WIDTH_CM);

        // Use the canvas width and height, scaled down keeping aspect ratio
        final int viewWidth = gameView.getWidth();
        final int viewHeight = gameView.getHeight();
        // The game area keeps a 1.5 aspect ratio and has to fit beside the dashboard. For
        // example, with a 2000 x 1000 view and a 200 px dashboard, (2000 - 200) / 1.5 = 1200 is
        // more than 1000, so the height sets the size: the area is 1000 high and 1500 wide.
        if (((viewWidth - dashboardWidth) / GAME_ASPECT_RATIO) > viewHeight) {
            // we have space for height
            gameAreaHeight = viewHeight;
            gameAreaWidth = Math.round(gameAreaHeight * GAME_ASPECT_RATIO);
        } else {
            // we have space for width
            gameAreaWidth = viewWidth - dashboardWidth;
            gameAreaHeight = Math.round(gameAreaWidth / GAME_ASPECT_RATIO);
        }
        // Vertical game units map onto the game area height, so the same factor scales x as well.
        // A 1000 px high area gives 10 px per unit, and 150 units then span 1500 px.
        screenUnitSize = (float) gameAreaHeight / MAX_VER_UNITS;
        dashboardSlotOverlay = Math.round(dpSize * 5);
        // The control area is as wide as the space left of the game area plus the overlay strip.
        // The dashboard bitmap is drawn with this width, so its right edge lies over the
        // buildings.
        controlAreaWidth = viewWidth - gameAreaWidth + dashboardSlotOverlay;
        controlAreaHeight = gameAreaHeight;
        // Whatever space is left is split evenly on both sides. In the 2000 x 1000 example this
        // gives (2000 - (1500 + 200)) / 2 = 150 px, so the game area starts at 150 + 200 = 350 px.
        controlAreaLeftOffset = (viewWidth - (gameAreaWidth + dashboardWidth)) / 2;
        controlAreaTopOffset = (viewHeight - gameAreaHeight) / 2;
        gameAreaLeftOffset = controlAreaLeftOffset + dashboardWidth;
        gameAreaTopOffset = controlAreaTopOffset;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Only process UI events when game is running.
        if (metronome == null || !metronome.isRunning()) return false;  // when metronome's not running do nothing

        // Only ACTION_UP is acted on. Other actions still return true below and are consumed.
        if (event.getAction() == MotionEvent.ACTION_UP) { // only process intentional touch screen presses
            // recalibrate to the control area
            int x = (int) event.getX();
            int y = (int) event.getY();
            // This moves the touch into control-area coordinates, the same space as
            // dashboardSlotBoxes, whose x starts at 0.
            x -= controlAreaLeftOffset;
            y -= controlAreaTopOffset;

            // TOUCH AREAS: 1. anywhere right of the dashboard shall be a Drop Bomb action
            // 2. the dashboard slots

            if (x > dashboardWidth) {
                // this touch was in the right-side area. Release bomb from current slot.
                initNewBomb();
            } else if (dashboardSlotBoxes[0].contains(x, y)) {
                // status slot: nothing to do
            } else if (dashboardSlotBoxes[1].contains(x, y)) {
                // handle landing gear: if not already done, schedule landing, else do nothing
                if (!landingScheduled) {
                    scheduleLanding();
                }
            } else {
                // Only bays that exist on this aircraft are hit-tested. Taps on unused bay areas
                // do nothing.
                for (int i = 0; i < bombSlotCount; i++) {
                    if (dashboardSlotBoxes[i + STANDARD_SLOTS].contains(x, y)) {
                        // This is a bomb slot selection...
                        if (aircraft.setActiveBombSlot(i)) {
                            activeBombSlot = i;
                            updateSlotIndicators();
                        }
                        break;
                    }
                }
            }
        }

        return true;  // we consume this UI event and terminate further listeners.
    }

    public Bitmap renderDashboard() {
        // Each frame draws on a fresh copy so that the light and switch images never build up on
        // the static base. This allocates one bitmap per frame.
        Bitmap dashboard = dashboardStaticBase.copy(Bitmap.Config.ARGB_8888, true);
        Canvas c = new Canvas(dashboard);

        // Draw the light for the bomb bay status
        c.drawBitmap(scaledLights[aircraft.getBombBayStatus()], statusLightLeftTop.x, statusLightLeftTop.y, null);

        // Draw the landing switch
        int index = landingScheduled? 1 : 0;
        c.drawBitmap(scaledSwitches[index], landingSwitchLeftTop.x, landingSwitchLeftTop.y, null);

        return dashboard;
    }

    /**
     * Register the results of the game, reward the player and show the dialog with finish stats.
     */
    public void requestGameEndDialog() {
        // update profile with results of this game.
        player.registerGameResults(gameStats);

        // Determine the content to show in the dialog
        String dialogTitle = "";
        String gameResultString = "";
        int foundMetal = 0;
        int foundWisdom = 0;

        // 1. Determine success or failure, and set texts for dialog, get image and rewards.
        int gameResult = gameStats.getNumOfStars();
        gameResultString =  res.getString(R.string.game_result_failure);
        dialogTitle = res.getString(R.string.game_result_failure_title);
        if (gameResult > 0) {
            // Landing!
            gameResultString = res.getString(R.string.game_result_success);
            dialogTitle = res.getString(R.string.game_result_success_title);
            // reward
            if (player.getLevelStats(level.levelNumber).getWonGames() == 1) {
                foundMetal = res.getInteger(R.integer.level_reward_first_landed_metal);
                foundWisdom = res.getInteger(R.integer.level_reward_first_landed_wisdom);
            } else {
                foundMetal = res.getInteger(R.integer.level_reward_landed_metal);
                foundWisdom = res.getInteger(R.integer.level_reward_landed_wisdom);
            }
        } else {
            // crashed and died
            foundMetal = res.getInteger(R.integer.level_reward_crashed_metal);
            foundWisdom = res.getInteger(R.integer.level_reward_crashed_wisdom);
        }
        player.addWisdomPoints(foundWisdom);
        player.addMetalCoins(foundMetal);

        // set the messages for the report
        View dialogContents = LayoutInflater.from(hostActivity).inflate(R.layout.dialog_game_end, null, false);
        TextView dt = dialogContents.findViewById(R.id.game_end_title);
        dt.setText(dialogTitle);
        TextView gm = dialogContents.findViewById(R.id.game_end_result);
        gm.setText(gameResultString);

        // now prepare the rewards amounts with descriptions
        String rewardText = "";
        // Metal is mentioned only when some was earned. Otherwise only wisdom is reported.
        if (foundMetal > 0)
            rewardText = res.getString(R.string.game_reward_full, foundWisdom, foundMetal);
        else
            rewardText = res.getString(R.string.game_reward_wisdom, foundWisdom);

        TextView rt = dialogContents.findViewById(R.id.game_end_rewards);
        rt.setText(rewardText);

        // Calculate the stats report
        // Accuracy
        int totalBombs = gameStats.getNumOfDroppedBombs();
        float numOfHits = gameStats.getNumOfHitBombs();
        // This is a float division, so zero bombs cannot throw. The ratio is shown only when at
        // least one bomb was dropped.
        float hitRatio = numOfHits / totalBombs;
        hitRatio *= 100;

        TextView ar = dialogContents.findViewById(R.id.game_accuracy);
        if (totalBombs > 0) {
            ar.setText(String.format(localeToUse, "%.2f %%", hitRatio));
        } else {
            ar.setText("N/A");
        }

        // Damage. A level with no buildings has nothing destroyed, as in the score.
        float destruction = gameStats.getTotalBuildingSP() > 0
                ? gameStats.getRemainingBuildingSP() / (float) gameStats.getTotalBuildingSP() : 1;
        // The remaining share is turned into a destroyed share. For example, 30 SP left of 120 is
        // 25% remaining, so 75% destroyed.
        destruction = 100 - (destruction * 100);

        TextView dr = dialogContents.findViewById(R.id.game_destruction);
        dr.setText(String.format(localeToUse, "%.2f %%", destruction));

        // score
        TextView sr = dialogContents.findViewById(R.id.game_score);
        int score = gameStats.getScore();
        sr.setText (String.format (localeToUse, "%d", score));

        // Show the stars of 3/2/1 stars landed, if stars=0 then don't display anything.
        ImageView stars = dialogContents.findViewById(R.id.game_stars);
        if (gameResult > 0) {
            // The image is looked up by name, level_stars_1 to level_stars_3, from the star count.
            int drawableResource = res.getIdentifier("level_stars_" + gameResult, "drawable", app.getPackageName());
            stars.setImageResource(drawableResource);
        } else {
            // removed star image from view hierarchy
            ViewGroup parent = (ViewGroup) stars.getParent();
            // With no stars the image view is removed from its parent, so the dialog shows no star
            // graphic.
            parent.removeView(stars);
        }

        // log into firebase as it is result of gameplay
        app.logFirebaseEvent(KLApplication.EVENT_LEVEL_END,
                gameStats.level.levelTitle,
                Integer.toString(score));

        // request the UI Thread to display the game end dialog
        hostActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showGameEndDialog(dialogContents);
            }
        });
    }

    /**
     * Show a message in the game activity, on the UI thread.
     * @param message: The text to be shown
     */
    public void requestGameMessage(final String message) {
        // request a UI Thread to background this one and display the text as a message.
        hostActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                hostActivity.showGameMessage(message);
            }
        });
    }

    public void requestGameStartDialog() {
        // One frame is drawn first, so the level is visible behind the help mask or the start
        // dialog.
        draw();
        final int currentHelpVersion = res.getInteger(R.integer.game_help_version);

        // RETURN A HELP MASK ON SCREEN
        if (player.getSeenHelpVersion("game") < currentHelpVersion ) {
            // create a dialog mask and missive to show in it for each element of the game screen to help us
            helpMask = new HelpMask(hostActivity, 0);
            helpMask.setCallbackOnDismiss(new Runnable() {
                @Override
                public void run() {
                    player.setSeenHelpVersion("game", currentHelpVersion);
                     showGameStartDialog();
                }
            });

            helpMask.init();
            // Steps appear in the order they are added here: aircraft, dashboard, status slot, bay
            // slots, landing slot, ground, wind.
            helpMask.addMaskStep(aircraft.getBoundsForScreen(), res.getString(R.string.game_help_aircraft));
            helpMask.addMaskStep(controlAreaLeftOffset, controlAreaTopOffset,
                    controlAreaLeftOffset + dashboardWidth, controlAreaTopOffset + gameAreaHeight,
                    res.getString(R.string.game_help_dashboard));
            helpMask.addMaskStep(controlAreaLeftOffset, controlAreaTopOffset + dashboardSlotBoxes[0].top,
                    controlAreaLeftOffset + dashboardWidth, controlAreaTopOffset + dashboardSlotBoxes[0].bottom,
                    res.getString(R.string.game_help_bombbay));
            // The bay-slot step covers everything between the status slot and the landing slot.
            helpMask.addMaskStep(controlAreaLeftOffset, controlAreaTopOffset + dashboardSlotBoxes[0].bottom,
                    controlAreaLeftOffset + dashboardWidth, controlAreaTopOffset + dashboardSlotBoxes[1].top,
                    res.getString(R.string.game_help_bombslots));
            helpMask.addMaskStep(controlAreaLeftOffset, controlAreaTopOffset + dashboardSlotBoxes[1].top,
                    controlAreaLeftOffset + dashboardWidth, controlAreaTopOffset + dashboardSlotBoxes[1].bottom,
                    res.getString(R.string.game_help_gear));
            helpMask.addMaskStep(lowerBackgroundTopLeft, gameAreaWidth, 20, res.getString(R.string.game_help_ground));
            helpMask.addMaskStep(windIconLeftTop, scaledWindIcons[0].getWidth(), scaledWindIcons[0].getHeight(), res.getString(R.string.game_help_wind));
            helpMask.showNextStep();
        } else {
            showGameStartDialog();
        }
    }

    public void scheduleLanding() {
        landingScheduled = true;
        gameStats.landingInitiated(aircraft);
        aircraft.setBombBayStatus(Aircraft.BAY_LOCKED);
        requestGameMessage("Landing scheduled.");
    }

    /**
     * showGameEndDialog sets all the UI components and shows the dialog.
     */
    public void showGameEndDialog(View dialogContents) {
        AlertDialog.Builder builder = new AlertDialog.Builder(hostActivity);
        builder.setCancelable(false);
        builder.setView(dialogContents);
        final AlertDialog endDialog = builder.create();
        Button exitButton = dialogContents.findViewById(R.id.game_close_button);
        // Listener for exit game:
        View xButton = dialogContents.findViewById(R.id.close_dialog_icon);
        View.OnClickListener closeHandler = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                endDialog.dismiss();
                // request exit to game engine
                hostActivity.finish();
            }
        };
        exitButton.setOnClickListener(closeHandler);
        xButton.setOnClickListener(closeHandler);
        endDialog.show();
    }

    /**
     * The dialog shown with game interrupt. Here we specify the options
     * the user has when game is paused in-flight.
     */
    public void showGameInterruptDialog() {
        View dialogContents = LayoutInflater.from(hostActivity).inflate(R.layout.dialog_game_interrupt, null, false);
        AlertDialog.Builder builder = new AlertDialog.Builder(hostActivity);
        builder.setCancelable(false);
        builder.setView(dialogContents);
        final AlertDialog interruptDialog = builder.create();
        Button leaveButton = dialogContents.findViewById(R.id.app_leave_button);
        Button stayButton = dialogContents.findViewById(R.id.app_stay_button);
        View xButton = dialogContents.findViewById(R.id.close_dialog_icon);
        View.OnClickListener closeHandler = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                interruptDialog.dismiss();
                continueGame();
            }
        };
        stayButton.setOnClickListener(closeHandler);
        xButton.setOnClickListener(closeHandler);
        leaveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                interruptDialog.dismiss();
                // request exit to game engine
                hostActivity.finish();
            }
        });
        interruptDialog.show();
    }

    /**
     * Request from App to show the Game Start Dialog - replacing current screen view
     */
    public void showGameStartDialog() {
        View dialogContents = LayoutInflater.from(hostActivity).inflate(R.layout.dialog_game_start, null, false);
        TextView gt = dialogContents.findViewById(R.id.game_level_title);
        gt.setText(level.levelTitle);
        AlertDialog.Builder builder = new AlertDialog.Builder(hostActivity);
        builder.setCancelable(false);
        builder.setView(dialogContents);
        final AlertDialog startDialog = builder.create();
        View.OnClickListener closeHandler = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startDialog.dismiss();
                startGame();
            }
        };
        Button playButton = dialogContents.findViewById(R.id.game_start_button);
        playButton.setOnClickListener(closeHandler);
        View cb = dialogContents.findViewById(R.id.close_dialog_icon);
        cb.setOnClickListener(closeHandler);

        startDialog.show();
    }

    public void startGame() {
        // A fresh metronome replaces any old one, which is cleaned up first. continueGame() comes
        // here too, since a thread cannot be started twice.
        if (metronome != null) {
            metronome.cleanup(); // clean up the old metronome...
        }
        metronome = new KLMetronome(this);
        metronome.setTPS(currentTPS);
        metronome.start();
    }

    public void stopGame() {
        if (metronome != null) {
            // Only the running flag is cleared, which ends the metronome's loop. The models stay,
            // so continueGame() can go on with them.
            metronome.setRunning(false);
        }
    }

    @Override
    public void surfaceChanged(@NonNull SurfaceHolder holder, int format, int width, int height) {

    }

    /**
     * This is the entry point signal (listener) from the calling thread for us to use the SurfaceHolder that
     * we have been given, to perform drawings on our canvas view here.
     * @param holder A SurfaceHolder
     */
    @Override
    public void surfaceCreated(@NonNull SurfaceHolder holder) {
        // init() runs on the first surface creation only. It measures the screen and builds all
        // models and bitmaps. A surface created again, as on a return from the background, shows
        // the same game, paused if it was under way.
        if (aircraft == null) {
            init();

            requestGameStartDialog();
            return;
        }
        draw();
        if (metronome != null && aircraft.getMode() < Aircraft.MODE_EXPLODED) {
            handleGameInterruptRequest();
        }
    }

    /**
     * Called when the surface canvas is destroyed. Nothing to do here.
     * @param holder SurfaceHolder sent from the controlling thread
     */
    @Override
    public void surfaceDestroyed(@NonNull SurfaceHolder holder) {

    }

    /**
     * When a Tick comes to us, cycle all models and update their trajectory according to the gravitational force of our world
     */
    public void tick() {
        // Tick everything, buildings, planes, bombs, ... that has locomotion
        // For each building, tick it and consult if there is still life on Earth
        float buildingLifeTodate = 0;
        if (!noMoreBuildings) {
            for (Building building : buildings) {
                float lifeLevel = building.tick(currentTPS);
                // A building that returns zero life has its bounds collapsed to (-1, -1, 0, 0).
                if (lifeLevel == 0) {
                    // mark the building as dead and don't process it anymore (Y is 0, X is 0)
                    building.setBounds(-1, -1, 0, 0);
                }
                buildingLifeTodate += lifeLevel;
            }
            // Finally update the status of the buildings into the @gameStats@ object so that we may know at all times.
            gameStats.setActualBuildingSP(buildingLifeTodate);
            // noMoreBuildings makes sure this branch and its landing request run at most once.
            if (buildingLifeTodate == 0) {
                // When all buildings have been destroyed, one must land to finish the level
                noMoreBuildings = true;
                scheduleLanding();
            }
        }

        // tick airplane
        int chkResult = aircraft.tick(currentTPS);
        // check for the plane's left-right edge leaving the game area
        RectF bounds = aircraft.getBounds();
        // The plane turns only after it has fully left the area on either side. A scheduled
        // landing begins at that turn.
        if ((bounds.left > MAX_HOR_UNITS) || (bounds.right < 0)) {
            aircraft.turn();
            if (landingScheduled) aircraft.initiateLanding();
        }
        // recheck plane X/Y position now, after possible turning occurred
        bounds = aircraft.getBounds();
        // check for building collision
        for (int i=0; i<buildings.length; i++) {
            if (buildings[i].checkCollision(bounds)) {
                // case 1: Plane CRASHED with building on it!!! arrrr
                aircraft.setMode(Aircraft.MODE_EXPLODED);
                Rect rb = buildings[i].getBoundsForScreen();
                Rect rp = aircraft.getBoundsForScreen();
                final int left = Math.min(rb.left, rp.left);
                final int right = Math.max(rb.right, rp.right);
                // The fireball box takes the horizontal span of the building and plane together
                // and is stretched vertically around the plane to about a square. For example,
                // with a 200 px span and a 40 px high plane, the box extends 80 px above and below
                // the plane.
                int yExtension = (int) ((right-left - rp.height()) / 2f);
                createFireball("kaboom", 1, new Rect(Math.min(rb.left, rp.left), rp.top - yExtension, Math.max(rb.right, rp.right), rp.bottom + yExtension));
                // conclude game loop and show results
                stopGame();
                requestGameEndDialog();
                break;
            }
        }

        float cg = bounds.bottom; // Control Gear
        // This is reached when the plane's bottom is at or below the ground line. What happens
        // depends on the code returned by aircraft.tick(). A plane that has just crashed into a
        // building has already ended the game.
        if (cg >= groundZeroUnits && aircraft.getMode() != Aircraft.MODE_EXPLODED) {
            // needs to land on the specs...
            switch(chkResult) {
                case Aircraft.MODE_LANDING_AIR:
                    aircraft.touchDown();
                    break;
                case Aircraft.MODE_LANDING_GROUND:
                    // no action
                    break;
                case Aircraft.MODE_LANDED:
                    gameStats.planeLanded(aircraft);
                    stopGame();
                    requestGameEndDialog();
                    break;
                default:
                    // case 2: Plane crash AFTER complete bomb depletion
                    // Case 3: Plane that couldn't activate landing gears
                    aircraft.setMode(Aircraft.MODE_EXPLODED);
                    // conclude game loop and show results
                    stopGame();
                    requestGameEndDialog();
            }
        }

        // tick bombs
        for (int b=0; b < bombs.size(); b++) {
            Bomb bomb = bombs.get(b);
            bomb.tick(currentTPS);
            bounds = bomb.getBounds();
            if ((bounds.right < 0) || (bounds.left > MAX_HOR_UNITS)) {
                gameStats.bombWasted(bomb);
                // Decrementing b after the removal makes the loop look at the same index again,
                // which now holds the next bomb.
                bombs.remove(b --);
            } else if (bounds.bottom >= groundZeroUnits) {
                // The bomb is snapped to the ground line, so the explosion starts exactly on the
                // ground.
                bomb.setBottom(groundZeroUnits);
                // create explosion here !
                explosions.add(new Explosion (bomb));
                gameStats.bombWasted(bomb);
                bombs.remove(b --);
            } else {
                // check for collisions in the bomb w/building list
                for (int u=0; u < buildings.length; u++) {
                    // A bomb is removed after its first building hit, so it is never counted
                    // twice.
                    if (buildings[u].checkHit(bomb)) {
                        // remove bomb from object list
                        gameStats.bombHit(bomb);
                        explosions.add(new Explosion(bomb));
                        bombs.remove(b --);
                        break;
                    }
                }
            }
        }

        // tick explosions and let them burn the buildings
        int k=0;
        while (k < explosions.size()) {
            Explosion explosion = explosions.get(k);
            // The index advances only for explosions that survive, because a removal shifts the
            // next item into place.
            if (!explosion.tick(currentTPS)) {
                explosions.remove(k);
            } else {
                // explosion ticks and is still alive. Proceed to collision and destruction model.
                for (int u=0; u<buildings.length; u++) {
                    // While an explosion is alive, it is checked against every building on every
                    // tick.
                    buildings[u].checkBurn(explosion);
                }
                k ++;
            }
        }

        // Finally, clean up any fireballs that died, so we don't display them any longer.
        k= 0;
        while (k < fireballs.size()) {
            if (!fireballs.get(k).tick(currentTPS)) {
                fireballs.remove(k);
            } else {
                k ++;  // fireball ticks and is still alive.
            }
        }

        // Drawing happens once per tick, so the frame rate follows the metronome.
        draw();
    }

    /**
     * Reconstruct the bomb counter bitmap for this slot (e.g. a bomb has been launched),
     * cache the result and draw it onto the static dashboard base.
     * @param slotId: The bomb slot (bomb bay) with the counter to update for display.
     */
    public void updateBombCounter(int slotId) {
        // The counter is redrawn over the old one on the static base. The new bitmap covers the
        // previous digits.
        Drawable dr = assets.getCounterImage(aircraft.getBombAmount(slotId), 2);
        Pair<Rect, Bitmap> result = assets.getBitmapForContainer(dr, dashboardBombSlotCounterBoxes[slotId]);
        scaledCounters[slotId] = result.second;
        bombCounterLeftTop[slotId] = new Point(result.first.left, result.first.top); // update the position and ignore the box again...
        Canvas c = new Canvas(dashboardStaticBase);
        c.drawBitmap(scaledCounters[slotId], bombCounterLeftTop[slotId].x, bombCounterLeftTop[slotId].y, null);
    }

    public void updateSlotIndicators() {
        Canvas c = new Canvas(dashboardStaticBase); // marks the canvas for dashboard static base.
        for (int i = 0; i < bombSlotCount; i ++) {
            if (slotInUse[i]) {
                // active and loaded: 3, active and empty: 1, inactive: 0
                int index = activeBombSlot == i? aircraft.getBombAmount(i) >= 1? 3 : 1 : 0;
                c.drawBitmap(scaledIndicators[index], bayIndicatorLeftTop[i].x, bayIndicatorLeftTop[i].y, null);
            }
        }
    }

    /**
     * Set the frequency with which the engine will calculate movements and process entities.
     *
     * @param newTps: int: the new TPS to use for next ticks
     */
    public void updateTPS(int newTps) {
       // Only the step passed to the model ticks changes here. The metronome rate is set from
       // currentTPS only in startGame().
       this.currentTPS = newTps;
    }


}
