/*
 * Holds the process-wide state the activities read through getters. onCreate caches the system
 * display metrics and the configuration locale, requests a messaging token, obtains the analytics
 * instance, builds the aircraft, bomb and building parameter tables from string-array resources,
 * then creates the player profile, medal authority, sale manager and ad manager. The getters
 * return null until onCreate has set their fields. logFirebaseEvent maps the EVENT_ ids onto
 * analytics event names and parameters, and isNetworkAvailable checks the active network for
 * internet capability.
 */
package com.cynovik.kamikazelander;

import android.app.Application;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.messaging.FirebaseMessaging;
import com.cynovik.kamikazelander.models.AircraftParams;
import com.cynovik.kamikazelander.models.BombParams;
import com.cynovik.kamikazelander.models.BuildingParams;
import com.cynovik.kamikazelander.monetization.KLAdManager;
import com.cynovik.kamikazelander.monetization.KLSaleManager;
import com.cynovik.kamikazelander.player.KLMedalAuthority;
import com.cynovik.kamikazelander.player.KLPlayerProfile;

import java.util.HashMap;
import java.util.Locale;

public class KLApplication extends Application {

    /**
     * Short log name for this current global application class.
     */
    public static final String LOG_TAG = "LSD KLApplication";

    public static final int LEVEL_COUNT = 24;

    /**
     * Ids understood by logFirebaseEvent; any other value makes it log nothing.
     */
    public static final int EVENT_DIALOG_SHOWN = 1;
    public static final int EVENT_MEDAL_WON = 2;
    public static final int EVENT_UPGRADE_BOUGHT = 3;
    public static final int EVENT_LEVEL_END = 4;

    private FirebaseMessaging messaging;
    private FirebaseAnalytics mFirebaseAnalytics;
    /**
     * Null until measureScreenResolution runs; HelpActivity uses it to turn dp values into pixels.
     */
    private DisplayMetrics displayMetrics;
    private Locale localeToUse;
    private KLPlayerProfile playerProfile;
    private KLMedalAuthority medalAuthority;
    private KLAdManager adManager;
    private KLSaleManager saleManager;

    /**
     * Keyed by the type strings from the resource arrays; the bomb and building type arrays are
     * kept as well so callers can walk the types in resource order.
     */
    private HashMap<String,AircraftParams> aircraftModels;
    private HashMap<String,BombParams> bombModels;
    private String[] bombTypes;
    private HashMap<String,BuildingParams> buildingModels;
    private String[] buildingTypes;

    public KLAdManager getAdManager() {
        return adManager;
    }

    /**
     * Returns null for an id that was never loaded instead of failing; the bomb and building
     * lookups below work the same way.
     */
    public AircraftParams getAircraftModel(String id) {
        if (!aircraftModels.containsKey(id)) {
            return null;
        }
        return aircraftModels.get(id);
    }

    public HashMap<String,AircraftParams> getAircraftModels() {
        return aircraftModels;
    }

    public BombParams getBombModel(String id) {
        if (!bombModels.containsKey(id)) {
            return null;
        }
        return bombModels.get(id);
    }

    /**
     * Returns the stored map itself, so a caller that changes it changes the table every other
     * caller sees.
     */
    public HashMap<String,BombParams> getBombModels() {
        return bombModels;
    }

    public String[] getBombTypes() {
        return bombTypes;
    }

    public BuildingParams getBuildingModel(String id) {
        if (!buildingModels.containsKey(id)) {
            return null;
        }
        return buildingModels.get(id);
    }

    public HashMap<String,BuildingParams> getBuildingModels() {
        return buildingModels;
    }

    public String[] getBuildingTypes() {
        return buildingTypes;
    }

    public DisplayMetrics getDisplayMetrics() {
        return displayMetrics;
    }

    public Locale getLocale() {
        return localeToUse;
    }

    public KLMedalAuthority getMedalAuthority() {
        return medalAuthority;
    }

    public KLPlayerProfile getPlayerProfile() {
        return playerProfile;
    }

    public KLSaleManager getSaleManager() {
        return saleManager;
    }

    /**
     * A null active network, NetworkInfo or capabilities object counts as offline.
     */
    public boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(
                Context.CONNECTIVITY_SERVICE
        );
        boolean networkAvailable = false;
        // Below API 23 the connection state of the active NetworkInfo decides.
        if (Build.VERSION.SDK_INT < 23) {
            NetworkInfo activeNetworkInfo;
            activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
            if (activeNetworkInfo == null) {
                return false;
            }
            networkAvailable = activeNetworkInfo.isConnected();
        }
        else {
            Network activeNetwork = connectivityManager.getActiveNetwork();
            if (activeNetwork == null) {
                return false;
            }
            NetworkCapabilities networkCapabilities;
            networkCapabilities = connectivityManager.getNetworkCapabilities(activeNetwork);
            if (networkCapabilities == null) {
                return false;
            }
            // From API 23 on, the active network only has to declare internet capability.
            networkAvailable = networkCapabilities.hasCapability(
                    NetworkCapabilities.NET_CAPABILITY_INTERNET
            );
        }
        if (networkAvailable) {
            return true;
        }
        else {
            return false;
        }
    }

    /**
     * Each call replaces the whole map; unlike bombs and buildings, the aircraft type array is not
     * kept.
     */
    public void loadAircraftModels() {
        // Get all available model specifications of game aircraft
        aircraftModels = new HashMap<>();
        Resources res = getResources();
        Context ctx = getApplicationContext();
        AircraftParams aircraft;
        String[] allTypes = res.getStringArray(R.array.aircraft_types);
        for (String type : allTypes) {
            aircraft = new AircraftParams(ctx, type);
            aircraftModels.put(type, aircraft);
        }
    }

    public void loadBombModels() {
        // Get all available model specifications of bombs
        bombModels = new HashMap<>();
        Resources res = getResources();
        Context ctx = getApplicationContext();
        BombParams bomb;
        // bombTypes and bombModels come from one array, so each listed type has a map entry; a
        // type listed twice keeps one map entry but appears twice in bombTypes.
        bombTypes = res.getStringArray(R.array.bomb_types);
        for (String type : bombTypes) {
            bomb = new BombParams(ctx, type);
            bombModels.put(type, bomb);
        }
    }

    public void loadBuildingModels() {
        // Get all available model specifications of buildings
        buildingModels = new HashMap<>();
        Resources res = getResources();
        Context ctx = getApplicationContext();
        BuildingParams building;
        buildingTypes = res.getStringArray(R.array.building_types);
        for (String type : buildingTypes) {
            building = new BuildingParams(ctx, type);
            buildingModels.put(type, building);
        }
    }

    /**
     * param1 and param2 mean different things per event; for upgrades and level ends param2 must
     * be numeric text or the parse throws NumberFormatException before anything is logged.
     */
    public void logFirebaseEvent(int event, String param1, String param2) {
        Bundle eventData;
        // Stays empty for an unknown event id, which the check at the end uses to skip logging.
        String eventName = "";
        eventData = new Bundle();
        switch (event) {
            case EVENT_DIALOG_SHOWN:
                // screen class, screen title
                eventData.putString("screen_class", param1);
                eventData.putString("screen_name", param2);
                eventName = "screen_view";
                break;
            // The achievement id joins both params, so level "level2" and medal "m1" give
            // "level2_m1".
            case EVENT_MEDAL_WON:
                // level, medal name
                eventData.putString(
                        "achievement_id",
                        param1 + "_" + param2
                );
                eventName = "unlock_achievement";
                break;
            case EVENT_UPGRADE_BOUGHT:
                // upgrade name, price
                eventData.putString("item_name", param1);
                // A price text of "150" is logged as the double 150.0.
                eventData.putDouble("value", Double.parseDouble(param2));
                eventData.putString("virtual_currency_name", "MC");
                eventName = "spend_virtual_currency";
                break;
            case EVENT_LEVEL_END:
                // level, score
                eventData.putString("level", param1);
                // A score text of "1234" is logged as the int 1234; a fractional text like "12.5"
                // throws.
                eventData.putInt("score", Integer.parseInt(param2));
                eventName = "level_end";
                break;
        }
        if (!eventName.equals("")) {
            mFirebaseAnalytics.logEvent(eventName, eventData);
        }
    }

    /**
     * Uses the system-wide Resources, so the metrics describe the whole display; on a 1080 by 1920
     * screen this returns Point(1080, 1920) and leaves the metrics cached for getDisplayMetrics.
     */
    public Point measureScreenResolution() {
        // Grab a DisplayMetrics struct from the system
        this.displayMetrics = Resources.getSystem().getDisplayMetrics();
        // Get screen width and height in display units (pixels)
        return new Point(
            this.displayMetrics.widthPixels,
            this.displayMetrics.heightPixels
        );
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Runs first so displayMetrics is set before any activity converts dp values.
        measureScreenResolution();
        Configuration config = getResources().getConfiguration();
        // Read once at startup; HelpActivity formats its numbers with this locale.
        localeToUse = config.locale;

        // Firebase Messaging token request
        messaging = FirebaseMessaging.getInstance();
        // The listener only logs a failed request; a token from a successful request is not
        // stored.
        messaging.getToken()
                .addOnCompleteListener(new OnCompleteListener<String>() {
                    @Override
                    public void onComplete(@NonNull Task<String> task) {
                        if (!task.isSuccessful()) {
                            Log.w(LOG_TAG, "Fetching FCM registration token failed", task.getException());
                            return;
                        }
                    }
                });
        // Obtain the FirebaseAnalytics instance
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

        // All three parameter tables are loaded before the player profile and managers are
        // created.
        loadAircraftModels();
        loadBombModels();
        loadBuildingModels();
        // An exception while creating either the profile or the medal authority prints its stack
        // trace and ends the process with status -1.
        try{
            playerProfile = new KLPlayerProfile(this);
            medalAuthority = new KLMedalAuthority(this);
        } catch (Exception e) {
            e.printStackTrace();
            System.exit(-1);
        }
        saleManager = new KLSaleManager(this);
        adManager = new KLAdManager(this);
    }

}
