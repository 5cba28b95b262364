package com.cynovik.kamikazelander.game;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Pair;

import androidx.core.content.res.ResourcesCompat;

import com.cynovik.kamikazelander.KLApplication;
import com.cynovik.kamikazelander.R;
import com.cynovik.kamikazelander.models.Aircraft;
import com.cynovik.kamikazelander.models.AircraftParams;
import com.cynovik.kamikazelander.models.BombParams;
import com.cynovik.kamikazelander.models.BuildingParams;

import java.util.ArrayList;

/**
 * Providing multimedia resources to the game engine. Resources includes both bitmap and drawables.
 */
public class KLMultimediaProvider {

    public static final String LOG_TAG = "LSD MultimediaProvider";

    // background numbers in the vector
    public static final int UPPER_BG = 0;
    public static final int LOWER_BG = 1;

    private final Resources res;
    private final String packageName;
    /**
     * Pixels per logical unit. Model sizes are multiplied by it and rounded, so 2.5 units at 40 px
     * become 100 px.
     */
    private float screenUnitSize;
    public DisplayMetrics displayMetrics;

    public KLMultimediaProvider( KLApplication app, float unitSize ) {
        res = app.getResources();
        packageName = app.getPackageName();
        displayMetrics = app.getDisplayMetrics();

        setScreenUnitSize( unitSize );
    }

    /**
     * Generates a bitmap out of submitted drawable with the same content.
     * @param drawable source to be converted
     * @return bitmap made from the source
     */
    public Bitmap drawableToBitmap(Drawable drawable) {
        Bitmap bitmap = null;

        // A bitmap-backed drawable hands back its own bitmap, and its density is changed in place.
        if (drawable instanceof BitmapDrawable) {
            BitmapDrawable bitmapDrawable = (BitmapDrawable) drawable;
            if(bitmapDrawable.getBitmap() != null) {
                bitmap = bitmapDrawable.getBitmap();
                // Tagging bitmaps with the display density lets a canvas of that density draw them
                // at their pixel size without rescaling.
                bitmap.setDensity( displayMetrics.densityDpi );
                return bitmap;
            }
        }

        // Drawables without an intrinsic size, such as plain colours, get a 1x1 bitmap that the
        // draw call below fills.
        if(drawable.getIntrinsicWidth() <= 0 || drawable.getIntrinsicHeight() <= 0) {
            bitmap = Bitmap.createBitmap(displayMetrics, 1, 1, Bitmap.Config.ARGB_8888); // Single color bitmap will be created of 1x1 pixel
        } else {
            bitmap = Bitmap.createBitmap(displayMetrics, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        }
        bitmap.setDensity( displayMetrics.densityDpi );

        Canvas canvas = new Canvas(bitmap);
        // The bounds cover the whole canvas, so the drawable is stretched to the bitmap size.
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);

        return bitmap;
    }

    /**
     * Provides aircraft bitmaps for a given situation.
     * @param planeData model parameters of the aircraft
     * @param state state in which the skin will be found
     * @param direction display direction (0 == left to right, otherwise right to left)
     * @return animation skins for the given state
     */
    public Bitmap[] getAircraftSkin( AircraftParams planeData, int state, int direction ) {
        String dirName = direction == Aircraft.LTR ? "ltr" : "rtl";
        String stateName;

        // State 0 and any unknown value map to flying. States 2 and 4 share the landed frames.
        switch ( state ) {
            default:
                stateName = "flying";
                break;

            case Aircraft.MODE_LANDING_AIR:
                stateName = "landing";
                break;

            case Aircraft.MODE_LANDING_GROUND:
                stateName = "landed";
                break;

            case Aircraft.MODE_LANDED:
                stateName = "landed";
                break;

            case Aircraft.MODE_EXPLODED:
                stateName = "exploded";
                break;
        }

        // The trailing underscore lets getAllFrames append frame numbers, for example
        // "aircraft_<id>_ltr_landing_1".
        String resName = "aircraft_" + planeData.id + "_" + dirName + "_" + stateName + "_";
        int width = Math.round( planeData.width * screenUnitSize );
        int height = Math.round( planeData.height * screenUnitSize );

        return getAllFrames( resName, width, height );
    }

    /**
     * Gets all bitmaps of a resource with the given prefix. Sequentially ascending numbers
     * are expected as resource names.
     * @param nameHead name prefix of the resources
     * @param width target with
     * @param height target height
     * @return array of all bitmaps found
     */
    public Bitmap[] getAllFrames( String nameHead, int width, int height ) {
        ArrayList<Bitmap> list = new ArrayList<>();
        int resId;
        // Frames are numbered from 1, and the search stops at the first missing number because
        // getIdentifier returns 0 for unknown names. Frames _1, _2, _4 yield only two bitmaps.
        int foundCount = 1;

        do {
            resId = res.getIdentifier( nameHead + Integer.toString( foundCount ), "drawable", packageName );
            if ( resId > 0 ) {
                list.add( resourceToScaledBitmap( resId, width, height ) );
                foundCount += 1;
            }
        } while ( resId > 0 );

        // Empty array when frame 1 itself is missing.
        return list.toArray( new Bitmap[ list.size() ] );
    }

    /**
     * Returns two background drawables for the submitted design variant.
     * @param designVariant variant
     * @return array of two backgrounds
     */
    public Drawable[] getBackgrounds( String designVariant ) {
        int upperRes = res.getIdentifier( "level_bg_upper_" + designVariant, "drawable", packageName );
        int lowerRes = res.getIdentifier( "level_bg_lower_" + designVariant, "drawable", packageName );

        return new Drawable[] { ResourcesCompat.getDrawable( res, upperRes, null ),
                ResourcesCompat.getDrawable( res, lowerRes, null ) };
    }

    /**
     * Returns the bitmap of a drawable resource as a 'Pair' of a rectangle and the bitmap.
     * @param resId ID of the drawable resource
     * @param container rectangle in which the resource will be shown
     * @return a 'Pair' of a rectangle and the bitmap
     */
    public Pair<Rect, Bitmap> getBitmapForContainer( int resId, Rect container ) {
        Drawable src = ResourcesCompat.getDrawable( res, resId, null );
        if ( src == null ) {
            Log.w( LOG_TAG, "Resource ID is not referring a drawable! [" + resId + "]" );
            // An empty 1x1 bitmap stands in so the caller still receives a pair.
            src = new BitmapDrawable( res, Bitmap.createBitmap( displayMetrics, 1, 1, Bitmap.Config.ARGB_8888 ) );
        }

        return getBitmapForContainer( src, container );
    }

    /**
     * Returns the bitmap of a drawable as a 'Pair' of a rectangle and the bitmap.
     * @param src source drawable, which will be converted to bitmap
     * @param container rectangle in which the resource will be shown
     * @return a 'Pair' of a rectangle and the bitmap
     */
    public Pair<Rect, Bitmap> getBitmapForContainer( Drawable src, Rect container ) {
        int width = container.width();
        int height = container.height();
        // Fits the drawable inside the container while keeping its ratio. A 400x100 source in
        // 200x100 gives 200x50 placed 25 px down; a square source gives 100x100 placed 50 px
        // right.
        float whRatio = (float)src.getIntrinsicWidth() / (float)src.getIntrinsicHeight();

        // calculate the bounds - the new bitmap should be centered in the container
        int newWidth, newHeight;
        if ( (float)width / whRatio > height ) {
            newWidth = Math.round( height * whRatio );
            newHeight = height;
        } else {
            newWidth = width;
            newHeight = Math.round( (float)width / whRatio );
        }
        int left = container.left + Math.round( ( width - newWidth ) / 2f );
        int top = container.top + Math.round( ( height - newHeight ) / 2f );
        Rect bitmapRect = new Rect( left, top, left + newWidth, top + newHeight );

        // original bitmap taken, then scaled
        Bitmap scaledBitmap = Bitmap.createScaledBitmap(
                drawableToBitmap( src ),
                newWidth,
                newHeight,
                true
        );
        scaledBitmap.setDensity( displayMetrics.densityDpi );

        return new Pair<>( bitmapRect, scaledBitmap );
    }

    /**
     * Returns the set of bitmaps for the submitted bomb type.
     * @param bombData model parameters of the bomb
     * @return array of all found bomb skins
     */
    public Bitmap[] getBombFrames( BombParams bombData ) {
        String resName = "bomb_" + bombData.id + "_";
        int width = Math.round( bombData.width * screenUnitSize );
        int height = Math.round( bombData.height * screenUnitSize );

        return getAllFrames( resName, width, height );
    }

    /**
     * Returns the icon for the given bomb type. The icon represents one bomb on the dashboard.
     * @param bombType name of the bomb type
     * @return drawable of the icon
     */
    public Drawable getBombIcon( String bombType ) {
        int iconRes = res.getIdentifier( "bomb_" + bombType + "_icon", "drawable", packageName );

        return ResourcesCompat.getDrawable( res, iconRes, null );
    }

    /**
     * Returns all image frames for animated burning/flaming.
     * @param screenW width in logical pixels
     * @param screenH height in logical pixels
     * @return array of bitmaps with burning flames
     */
    public Bitmap[] getBurningFrames( float screenW, float screenH ) {
        String resHead = "flames_";

        return getAllFrames( resHead, Math.round( screenW * screenUnitSize ), Math.round( screenH * screenUnitSize ) );
    }

    /**
     * Creates a new image by putting temporary game values to the counter framework.
     * @param number value to be printed
     * @param capacity number of digits on the frame
     * @return drawable feasible for the viewer
     */
    public Drawable getCounterImage( int number, int capacity ) {
        // The sign is dropped, so -42 is shown as 42.
        number = Math.abs( number );
        Bitmap frameSrc = BitmapFactory.decodeResource( res, R.drawable.counter_frame );
        Bitmap defaultNumImage = BitmapFactory.decodeResource( res, R.drawable.number_0 );
        int unitWidth = defaultNumImage.getWidth();
        // The frame image is taken to hold two digits. A 60 px frame with 20 px digits leaves a 10
        // px margin, and capacity 5 gives a 120 px frame.
        int margin = ( frameSrc.getWidth() - 2 * unitWidth ) / 2;
        int newWidth = margin + unitWidth * capacity + margin;
        int newHeight = frameSrc.getHeight();

        Bitmap newFrameBitmap = Bitmap.createScaledBitmap( frameSrc, newWidth, newHeight, true )
                .copy( Bitmap.Config.ARGB_8888, true );
        Canvas c = new Canvas( newFrameBitmap );
        int digitCount = 0;
        // Digits are drawn right to left, lowest first. Digits beyond capacity are dropped, so
        // 12345 with capacity 3 shows 345.
        while ( number > 0 && digitCount < capacity ) {
            int remainder = number % 10;
            int numberRes = res.getIdentifier( "number_" + remainder, "drawable", packageName );

            Bitmap digit = BitmapFactory.decodeResource( res, numberRes );
            digitCount += 1;
            // The horizontal margin is also used as the top offset of each digit.
            c.drawBitmap( digit, margin + ( capacity - digitCount ) * unitWidth, margin, null );

            // For non-negative values this equals integer division by 10.
            number = (int)Math.floor( number / 10f );
        }
        // The remaining leading slots are filled with number_0, so 7 with capacity 3 shows 007 and
        // 0 shows 000.
        while ( digitCount < capacity ) {
            c.drawBitmap(
                    defaultNumImage,
                    margin + ( capacity - digitCount - 1) * unitWidth,
                    margin,
                    null
            );
            digitCount += 1;
        }

        return new BitmapDrawable( res, newFrameBitmap );
    }

    /**
     * Returns the graphics for an empty dashboard slot.
     * @return drawable of empty slot image
     */
    public Drawable getEmptySlotIcon() {
        return ResourcesCompat.getDrawable( res, R.drawable.empty_slot, null );
    }

    /**
     * Returns the background for the dashboard.
     * @return drawable of background image
     */
    public Drawable getGameDashboardBackground() {
        return ResourcesCompat.getDrawable( res, R.drawable.dashboard_bg, null );
    }

    /**
     * Returns the background for the dashboard slots.
     * @return drawable of slot background image
     */
    public Drawable getGameDashboardSlotBackground() {
        return ResourcesCompat.getDrawable( res, R.drawable.dashboard_slot_bg, null );
    }

    /**
     * Returns the array of light drawables for the dashboard to use them and show to the user.
     * @return array of light images (0: off, 1: red, 2: yellow, 3: green)
     */
    public Drawable[] getLights() {
        return new Drawable[] {
                ResourcesCompat.getDrawable( res, R.drawable.light_grey, null ),
                ResourcesCompat.getDrawable( res, R.drawable.light_red, null ),
                ResourcesCompat.getDrawable( res, R.drawable.light_yellow, null ),
                ResourcesCompat.getDrawable( res, R.drawable.light_green, null )
        };
    }

    /**
     * Provides a randomized building skin parts set.
     * @param buildingData model parameters of the actual building
     * @param isTorn is the skin a damaged one
     * @return randomly chosen skin parts of the actual building
     */
    public Bitmap[] getStoreySkin( BuildingParams buildingData, boolean isTorn ) {
        // Picks a variation from 1 to variations inclusive; with 3 variations the result is 1, 2
        // or 3.
        int variation = (int)Math.floor( Math.random() * buildingData.variations ) + 1;
        return getStoreySkin( buildingData, variation, isTorn );
    }

    /**
     * Provides an array of switch images for interaction with the player.
     * @return array of switch images (0: up, 1: down)
     */
    public Drawable[] getSwitches() {
        Drawable[] sw = new Drawable[2];

        // Index 0 is up and index 1 is down, as getters' callers expect.
        sw[1] = ResourcesCompat.getDrawable( res, R.drawable.switch_down, null );
        sw[0] = ResourcesCompat.getDrawable( res, R.drawable.switch_up, null );

        return sw;
    }

    /**
     * Provides the skin for the top part of a torn building.
     * @param buildingData model parameters of the building
     * @return torn skin of the building
     */
    public Bitmap getTornBuildingSkin( BuildingParams buildingData ) {
        // The torn top always uses variation 1 and the top storey height.
        String resName = "building_" + buildingData.id + "_torn_1";
        int resId = res.getIdentifier( resName, "drawable", packageName );
        int width = Math.round( buildingData.width * screenUnitSize );
        int height = Math.round( buildingData.topStoreyHeight * screenUnitSize );

        return resourceToScaledBitmap( resId, width, height );
    }

    /**
     * Provides an array of wind indicators for displaying wind effects.
     * @return array of six levels for wind force and directions.
     */
    public Drawable[] getWindIndicators() {
        // Ordered from strongest negative (m3) to strongest positive (p3). There is no entry for
        // zero wind.
        Drawable[] indicators = new Drawable[ 6 ];

        indicators[ 0 ] = ResourcesCompat.getDrawable( res, R.drawable.wind_m3, null );
        indicators[ 1 ] = ResourcesCompat.getDrawable( res, R.drawable.wind_m2, null );
        indicators[ 2 ] = ResourcesCompat.getDrawable( res, R.drawable.wind_m1, null );
        indicators[ 3 ] = ResourcesCompat.getDrawable( res, R.drawable.wind_p1, null );
        indicators[ 4 ] = ResourcesCompat.getDrawable( res, R.drawable.wind_p2, null );
        indicators[ 5 ] = ResourcesCompat.getDrawable( res, R.drawable.wind_p3, null );

        return indicators;
    }

    /**
     * Reads a resources and returns it as a scaled bitmap.
     * @param resId resource ID
     * @param width requested width in pixels
     * @param height requested height in pixels
     * @return scaled bitmap from the resource
     */
    public Bitmap resourceToScaledBitmap( int resId, int width, int height ) {
        // createScaledBitmap rejects sizes of zero or less, so these are clamped to 1.
        if ( height <= 0 ) {
            height = 1;
        }
        if ( width <= 0 ) {
            width = 1;
        }

        Bitmap bm = BitmapFactory.decodeResource( res, resId );
        // A resource that is missing or cannot be decoded becomes a 1x1 placeholder, which is then
        // scaled to the requested size.
        if ( bm == null ) {
            bm = Bitmap.createBitmap( displayMetrics, 1, 1, Bitmap.Config.ARGB_8888 );
        }
        bm.setDensity( displayMetrics.densityDpi );

        return Bitmap.createScaledBitmap( bm, width, height, true );
    }

    /**
     * Sets the absolute screen unit size, which is the number of physical pixels per logical unit.
     * @param pixelPerUnit pixels in a logical unit
     */
    public void setScreenUnitSize( float pixelPerUnit ) {
        screenUnitSize = pixelPerUnit;
    }

    /**
     * Resizes a drawable inside a bounding rectangle to a bounding box supposing a given aspect ratio
     * resulting rectangular drawable area centered in the bounding box.
     * @param srcDrawable drawable to be resized and located
     * @param srcRect bounding rectangle
     * @param aspectRatio aspect ratio that the rectangle should stick to
     */
    public static void setBoundsForDrawable( Drawable srcDrawable, Rect srcRect, float aspectRatio ) {
        setBoundsForDrawable(
                srcDrawable,
                srcRect.left,
                srcRect.top,
                srcRect.width(),
                srcRect.height(),
                aspectRatio
        );
    }

    /**
     * Resizes a drawable inside a bounding rectangle to a bounding box by using it's original
     * dimension ratio (aspect ratio).
     * @param srcDrawable drawable to be resized and located
     * @param srcRect bounding rectangle
     */
    @SuppressWarnings("unused")
    public static void setBoundsForDrawable( Drawable srcDrawable, Rect srcRect ) {
        float srcRatio = (float)srcDrawable.getIntrinsicWidth() / (float)srcDrawable.getIntrinsicHeight();

        setBoundsForDrawable(
                srcDrawable,
                srcRect.left,
                srcRect.top,
                srcRect.width(),
                srcRect.height(),
                srcRatio
        );
    }

    /**
     * Resizes a drawable inside a bounding rectangle to a bounding box supposing a given aspect ratio
     * resulting rectangular drawable area centered in the bounding box. The rectangle is defined by
     * four parameters. X,Y positions, width and height.
     * @param srcDrawable drawable to be resized and located
     * @param boxLeftX left X position of the box
     * @param boxTopY top Y position of the box
     * @param boxWidth width of the box
     * @param boxHeight height of the box
     * @param aspectRatio aspect ratio that the rectangle should stick to
     */
    @SuppressWarnings("WeakerAccess")
    public static void setBoundsForDrawable( Drawable srcDrawable, int boxLeftX, int boxTopY, int boxWidth, int boxHeight, float aspectRatio ) {
        int dX = boxLeftX;
        int dY = boxTopY;
        int w, h;

        // aspectRatio is width over height. Same fit as getBitmapForContainer: a 200x100 box with
        // ratio 1 gives 100x100 centred, offset 50 px horizontally.
        if ( (float)boxWidth / aspectRatio > boxHeight ) {
            w = Math.round( boxHeight * aspectRatio );
            h = boxHeight;
        } else {
            w = boxWidth;
            h = Math.round( boxWidth / aspectRatio );
        }
        dX += Math.round( ( boxWidth - w ) / 2f );
        dY += Math.round( ( boxHeight - h ) / 2f );

        srcDrawable.setBounds( dX, dY, dX + w, dY + h );
    }

    /**
     * Resizes a drawable inside a bounding rectangle to a bounding box by using it's original
     * dimension ratio (aspect ratio). The rectangle is defined by the two points, the left top
     * corner and the right bottom corner.
     * @param srcDrawable drawable to be resized and located
     * @param boxLeftX left X position of the box
     * @param boxTopY top Y position of the box
     * @param boxRightX right X position of the box
     * @param boxBottomY bottom Y position of the box
     */
    @SuppressWarnings("unused")
    public static void setBoundsForDrawable( Drawable srcDrawable, int boxLeftX, int boxTopY, int boxRightX, int boxBottomY ) {
        // The box size comes from the corners, so (10,20) to (110,70) is 100x50.
        float srcRatio = (float)srcDrawable.getIntrinsicWidth() / (float)srcDrawable.getIntrinsicHeight();

        setBoundsForDrawable(
                srcDrawable,
                boxLeftX,
                boxTopY,
                boxRightX - boxLeftX,
                boxBottomY - boxTopY,
                srcRatio
        );
    }

    /**
     * Returns the bitmap Parts for a given building level and storey situation.
     * @param buildingData model parameters of the actual building
     * @param levelStyle variation number of the skin
     * @param isTorn is the skin a damaged one
     * @return the bitmap parts available for the actual building and situation
     */
    public Bitmap[] getStoreySkin( BuildingParams buildingData, int levelStyle, boolean isTorn ) {
        // Builds names such as "building_<id>_mid_dmg_2" for torn variation 2, or
        // "building_<id>_top_1" for intact variation 1.
        String resPrefix = "building_" + buildingData.id;
        String damageName = isTorn ? "dmg_" : "";
        String variationName = levelStyle + "";

        // finding the resource IDs for the base, mid, and top part of the building
        int baseResId = res.getIdentifier(
                resPrefix + "_base_" + damageName + variationName, "drawable", packageName );
        int midResId = res.getIdentifier(
                resPrefix + "_mid_" + damageName + variationName, "drawable", packageName );
        int topResId = res.getIdentifier(
                resPrefix + "_top_" + damageName + variationName, "drawable", packageName );

        // resource to bitmap conversion with the necessary resizing
        int width = Math.round( buildingData.width * screenUnitSize );
        Bitmap base = resourceToScaledBitmap(
                baseResId,
                width,
                Math.round( buildingData.baseStoreyHeight * screenUnitSize )
        );
        Bitmap mid = resourceToScaledBitmap(
                midResId,
                width,
                Math.round( buildingData.midStoreyHeight * screenUnitSize )
        );
        Bitmap top = resourceToScaledBitmap(
                topResId,
                width,
                Math.round( buildingData.topStoreyHeight * screenUnitSize )
        );

        // The order is base, mid, top, so callers index the parts by this position.
        return new Bitmap[] { base, mid, top };
    }
    
}
