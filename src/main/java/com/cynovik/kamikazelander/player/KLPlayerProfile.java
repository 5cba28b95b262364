/*
 * Keeps one player's persistent state: coin and wisdom balances, purchased upgrades, per-level
 * results, the last completed level, help versions seen, the daily reward time and the default
 * bomb loadout. Each of these lives in one of three private SharedPreferences stores. The
 * constructor rebuilds the in-memory state by replaying every stored upgrade purchase through
 * applyUpgrade on top of 1.0 multipliers and the initial aircraft and bomb types. Any later change
 * updates the field first and then writes it back with apply(). The getters for flight parameters
 * divide or multiply an aircraft model's base values by the accumulated upgrade factors.
 */
package com.cynovik.kamikazelander.player;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.util.Log;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.cynovik.kamikazelander.KLApplication;
import com.cynovik.kamikazelander.R;
import com.cynovik.kamikazelander.WorkshopActivity;
import com.cynovik.kamikazelander.game.KLGameResults;
import com.cynovik.kamikazelander.models.Aircraft;
import com.cynovik.kamikazelander.models.AircraftParams;
import com.cynovik.kamikazelander.models.BombParams;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class KLPlayerProfile {

    /**
     * class constants
     */
    // shared preference data store names
    public static final String STORE_PROFILE_DATA = "KLProfile",
            STORE_UPGRADES_DATA = "KLUpgrades",
            STORE_LEVELS_DATA = "KLLevels";

    // SharedPreferences keys
    public static final String SPREF_WISDOMBALANCE = "wisdomBalance",
            SPREF_COINBALANCE = "coinBalance",
            SPREF_GAMEHELPVERSION = "shownGameHelpVersion",
            SPREF_LASTCOMPLETED = "lastCompletedLevel",
            SPREF_LASTDAILY = "lastDailyRewardTS",
            SPREF_LASTUSED ="lastUsedTS",
            SPREF_ORDNANCE = "lastOrdnance",
            SPREF_PREFIX_UPGRADES = "upgrade_",
            SPREF_PREFIX_LEVELS = "levelResult_",
            SPREF_ORDNANCE_TYPE = "type",
            SPREF_ORDNANCE_AMOUNT = "amount";



    // value constants
    public static final int
            MC_TO_WP_SOURCE = 10,
            MC_TO_WP_DESTINATION = 300,
            DAILY_REWARD_MC = 1,
            DAILY_REWARD_WP = 100;

    public static final String LOG_TAG = "LSD PlayerProfile";

    /**
     * Holds one entry per key in the upgrades string array, in that array's order;
     * getUpgradeInventory hands out this same array.
     */
    public final KLPlayerUpgrade[] upgradeItems;

    private final KLApplication app;

    private final Resources res;

    private final KLLevelStats[] levelResults;
    /**
     * lastUsedTS is the previous session's start time, or -1 on first run; currentUseTS is this
     * session's start.
     */
    private final long lastUsedTS, currentUseTS;
    private final ArrayList<String> ownedAircraftTypes,
            ownedBombTypes;

    /**
     * Every factor starts at 1.0 and grows by adding effectValue for each owned upgrade aimed at
     * it, so two +0.25 engine upgrades give 1.5.
     */
    private float
            bombCrewDexterity = 1.0f,
            pilotDexterity = 1.0f,
            flapsEfficiency = 1.0f,
            brakeEfficiency = 1.0f,
            bombBayExtension = 1.0f,
            engineEfficiency = 1.0f,
            wingLiftEfficiency = 1.0f;

    private int wisdomPoints,
            metalCoins,
            lastCompletedLevel,
            additionalBombSlots = 0;

    private final SharedPreferences profileDataStore,
            upgradeDataStore,
            levelDataStore;

    /**
     * Maps an owned upgrade id to its purchase time in milliseconds, which also serves as the
     * membership test for ownership and upgrade prerequisites.
     */
    private final HashMap<String, Long> ownedUpgrades;

    // CONSTRUCTOR

    public KLPlayerProfile(KLApplication app) throws Exception {

        this.app = app;

        res = app.getResources();


        profileDataStore = app.getSharedPreferences(STORE_PROFILE_DATA, Context.MODE_PRIVATE);
        if (profileDataStore == null) {
            throw new Exception("Cannot acquire Profile data store ["+ STORE_PROFILE_DATA +"]");
        }

        upgradeDataStore = app.getSharedPreferences(STORE_UPGRADES_DATA, Context.MODE_PRIVATE);
        if (upgradeDataStore == null) {
            throw new Exception("Cannot acquire Upgrades data store ["+ STORE_UPGRADES_DATA +"]");
        }

        levelDataStore = app.getSharedPreferences(STORE_LEVELS_DATA, Context.MODE_PRIVATE);
        if (levelDataStore == null) {
            throw new Exception("Cannot acquire Levels data store ["+ STORE_LEVELS_DATA +"]");
        }


        // last use registration

        lastUsedTS = profileDataStore.getLong(SPREF_LASTUSED, -1);

        // The old value was read just above, before this write replaces it with the current time.
        currentUseTS = System.currentTimeMillis();

        SharedPreferences.Editor ed = profileDataStore.edit();
        ed.putLong(SPREF_LASTUSED, currentUseTS);
        ed.apply();

        // load the home profile data (balances etc)

        wisdomPoints = profileDataStore.getInt(SPREF_WISDOMBALANCE, 0);
        metalCoins = profileDataStore.getInt(SPREF_COINBALANCE, 0);

        // load unlocked items from game model lists

        ownedAircraftTypes = new ArrayList<>();
        final HashMap<String,AircraftParams> aircraftModels = app.getAircraftModels();

        // Starts ownership with the types marked isInitial; purchased aircraft and bomb upgrades
        // are added later by applyUpgrade.
        for (String k : aircraftModels.keySet().toArray(new String[]{})) {
            AircraftParams ap = aircraftModels.get(k);
            if (ap.isInitial) {
                ownedAircraftTypes.add(k);
            }
        }

        ownedBombTypes = new ArrayList<>();
        final HashMap<String,BombParams> bombModels = app.getBombModels();

        for (String k : bombModels.keySet().toArray(new String[]{})) {
            BombParams bp = bombModels.get(k);
            if (bp.isInitial) {
                ownedBombTypes.add(k);
            }
        }

        // initialize upgrades inventory

        final Context ctx = app.getApplicationContext();
        final String[] upgradeKeys = res.getStringArray(R.array.upgrades);

        // Both aircraft and bomb lists must exist before this loop, because replaying a purchase
        // through applyUpgrade appends to them.
        upgradeItems = new KLPlayerUpgrade[upgradeKeys.length];

        ownedUpgrades = new HashMap<>();

        for (int i=0; i<upgradeKeys.length; i++) {

            upgradeItems[i] = new KLPlayerUpgrade(ctx, upgradeKeys[i]);

            // A stored purchase timestamp marks the upgrade as owned; -1, the default for a
            // missing key, means not purchased.
            long k = upgradeDataStore.getLong(SPREF_PREFIX_UPGRADES+upgradeKeys[i], -1L);

            if (k > -1) {
                applyUpgrade(upgradeItems[i], k);
            }
        }

        // initialize level results scoreboard

        levelResults = new KLLevelStats[KLApplication.LEVEL_COUNT];
        for (int i=0; i<levelResults.length; i++) {
            // Each level's record is stored as a string under "levelResult_" plus the level index;
            // null is passed when nothing has been stored yet.
            String src = levelDataStore.getString(SPREF_PREFIX_LEVELS+Integer.toString(i), null);
            levelResults[i] = new KLLevelStats(src);
        }

        // -1 means no level completed yet, so only upgrades whose levelReq is -1 or lower pass the
        // level check.
        lastCompletedLevel = profileDataStore.getInt(SPREF_LASTCOMPLETED, -1);
    }

    // game help views public access

    public int getSeenHelpVersion(String key) {
        // Each help screen has its own key of the form "shownGameHelpVersion_<key>"; -1 means it
        // has never been shown.
        return profileDataStore.getInt(SPREF_GAMEHELPVERSION+"_"+key, -1);
    }


    public void setSeenHelpVersion(String key, int version) {
        SharedPreferences.Editor ed = profileDataStore.edit();
        ed.putInt(SPREF_GAMEHELPVERSION+"_"+key, version);
        ed.apply();
    }

    public int getMetalCoinBalance() {
        return metalCoins;
    }

    public ArrayList<String> getOwnedAircraftTypes() {
        return ownedAircraftTypes;
    }

    public ArrayList<String> getOwnedBombTypes() {
        return ownedBombTypes;
    }

    public int getWisdomPointBalance() {
        return wisdomPoints;
    }

    // UPGRADES PROCESSING

    public void applyUpgrade(KLPlayerUpgrade upg, long ts) {

        // Records ownership before applying the effect, which the prerequisite and ownership
        // checks rely on.
        ownedUpgrades.put(upg.id, ts);

        // An unknown effectTarget only records ownership and changes nothing else.
        switch (upg.effectTarget) {

            case KLPlayerUpgrade.UPGRADE_ENGINE:
                engineEfficiency += upg.effectValue;
                break;

            case KLPlayerUpgrade.UPGRADE_WINGS:
                wingLiftEfficiency += upg.effectValue;
                break;

            case KLPlayerUpgrade.UPGRADE_CREW:
                bombCrewDexterity += upg.effectValue;
                break;

            case KLPlayerUpgrade.UPGRADE_FLAPS:
                flapsEfficiency += upg.effectValue;
                break;

            case KLPlayerUpgrade.UPGRADE_BAY:
                bombBayExtension += upg.effectValue;
                break;

            case KLPlayerUpgrade.UPGRADE_PILOT:
                pilotDexterity += upg.effectValue;
                break;

            case KLPlayerUpgrade.UPGRADE_BRAKES:
                brakeEfficiency += upg.effectValue;
                break;

            // The slot count is an int, so effectValue is cast down: 1.0 adds one slot, and 0.9
            // would add nothing.
            case KLPlayerUpgrade.UPGRADE_NEW_SLOT:
                additionalBombSlots += upg.effectValue;
                break;

            case KLPlayerUpgrade.UPGRADE_NEW_AIRCRAFT:
                // The contains check prevents duplicates when a purchase overlaps with an initial
                // type.
                if (!ownedAircraftTypes.contains(upg.effectParam)) {
                    ownedAircraftTypes.add(upg.effectParam);
                }
                break;

            case KLPlayerUpgrade.UPGRADE_NEW_BOMB:
                if (!ownedBombTypes.contains(upg.effectParam)) {
                    ownedBombTypes.add(upg.effectParam);
                }
                break;

        }

    }

    /**
     * For example, levelReq 2 is met once lastCompletedLevel reaches 2.
     */
    public boolean isUpgradeLevelReqSatisfied(KLPlayerUpgrade upg) {
        return upg.levelReq <= lastCompletedLevel;
    }

    public boolean isUpgradeItemReqSatisfied(KLPlayerUpgrade upg) {
        // An empty or single-character upgradeReq counts as no prerequisite, which covers the ""
        // default; otherwise the named upgrade id must be owned.
        return (upg.upgradeReq == null) || (upg.upgradeReq.length()<=1) || (ownedUpgrades.containsKey(upg.upgradeReq));
    }

    public boolean isOwnedUpgrade(KLPlayerUpgrade upg) {
        if (ownedUpgrades.containsKey(upg.id)) {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
            String s = sdf.format(new Date(ownedUpgrades.get(upg.id)));
            return true;
        }
        else return false;
    }

    public KLPlayerUpgrade[] getUpgradeInventory() {
        return upgradeItems;
    }

    /**
     * Ignores cost, so the shop can list an upgrade as available even when the player cannot yet
     * afford it.
     */
    public boolean canAttemptToPurchase(KLPlayerUpgrade upg) {
        return !isOwnedUpgrade(upg) && isUpgradeItemReqSatisfied(upg) && isUpgradeLevelReqSatisfied(upg);
    }

    /**
     * Needs both balances at or above the price, as well as all of the ownership and requirement
     * checks.
     */
    public boolean canPurchase(KLPlayerUpgrade upg) {
        return (metalCoins >= upg.coinPrice)
                && (wisdomPoints >= upg.wisdomPrice)
                && canAttemptToPurchase(upg);
    }


    // USER ACTIONS

    public boolean purchaseUpgrade(KLPlayerUpgrade upg) {
        // Returns false and changes nothing when canPurchase fails, so callers may invoke it
        // without checking first.
        if (canPurchase(upg)) {

            app.logFirebaseEvent(3, upg.id, Integer.toString(upg.coinPrice));

            // Balances are persisted before the purchase record; the two stores are written in
            // separate apply() calls.
            metalCoins -= upg.coinPrice;
            wisdomPoints -= upg.wisdomPrice;

            SharedPreferences.Editor ed = profileDataStore.edit();
            ed.putInt(SPREF_COINBALANCE, metalCoins);
            ed.putInt(SPREF_WISDOMBALANCE, wisdomPoints);
            ed.apply();

            // The same timestamp goes to storage and to ownedUpgrades, so a restart replays the
            // identical entry.
            long ts = System.currentTimeMillis();

            ed = upgradeDataStore.edit();
            ed.putLong(SPREF_PREFIX_UPGRADES+upg.id, ts);
            ed.apply();

            // Applies the effect last, after the upgrade is stored, so the in-memory factors then
            // match what the constructor would rebuild.
            applyUpgrade(upg, ts);

            return true;
        }

        return false;
    }

    /**
     * Builds a confirmation dialog that shows either the buy/cancel buttons or the
     * get-more-currency buttons, according to canPurchase at display time.
     */
    public void showUpgradePurchaseDialog(Context ctx, final KLPlayerUpgrade upg, final WorkshopActivity shop) {

        LayoutInflater inflater = LayoutInflater.from(ctx);
        View view = inflater.inflate(R.layout.dialog_upgrade_confirm, null, false);

        ((TextView)view.findViewById(R.id.upgrade_name)).setText(upg.name);
        ((TextView)view.findViewById(R.id.upgrade_cost_summary)).setText(res.getString(R.string.workshop_upgrade_cost_summary, upg.coinPrice, upg.wisdomPrice));

        // action descriptor
        TextView actionConfirm = view.findViewById(R.id.upgrade_action_confirm);
        LinearLayout buttonsTake = view.findViewById(R.id.upgrade_buttons_take);
        LinearLayout buttonsBalance = view.findViewById(R.id.upgrade_buttons_balance);

        if (canPurchase(upg)) {
            // have enough
            buttonsBalance.setVisibility(View.GONE);
            actionConfirm.setText(res.getString(R.string.workshop_upgrade_confirm));
        }
        else {
            // not enough
            buttonsTake.setVisibility(View.GONE);
            actionConfirm.setText(res.getString(R.string.workshop_upgrade_low_balance));
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
        // Not cancelable, so only the dialog's own buttons and close icon dismiss it.
        builder.setCancelable(false);
        builder.setView(view);

        final AlertDialog confirmDialog = builder.create();

        Button b = view.findViewById(R.id.upgrade_take);
        b.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmDialog.dismiss();
                // purchaseUpgrade checks the balances again, so a balance that changed while the
                // dialog was open cannot produce a negative purchase; its result is not used here.
                purchaseUpgrade(upg);
                if (shop != null) {
                    shop.showUpgradeItems(upg.id);
                }
            }
        });

        View.OnClickListener dismisser = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmDialog.dismiss();
            }
        };

        b = view.findViewById(R.id.get_more_wisdom);
        b.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmDialog.dismiss();
                // Passes the wisdom shortfall; for example, a price of 500 with 320 held passes
                // 180.
                shop.showBannerDialog(v, upg.wisdomPrice - getWisdomPointBalance());
            }
        });

        b = view.findViewById(R.id.get_more_metal);
        b.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmDialog.dismiss();
                shop.showProductDialog(v);
            }
        });

        b = view.findViewById(R.id.upgrade_cancel);
        b.setOnClickListener(dismisser);

        view.findViewById(R.id.close_dialog_icon).setOnClickListener(dismisser);

        confirmDialog.getWindow().setWindowAnimations(R.style.KamikazeLander_Dialogs_Animated);

        confirmDialog.show();

    }


    // level stats

    public KLLevelStats getLevelStats(int i) {
        // Valid indices are 0 to LEVEL_COUNT-1; anything else is logged and yields null, so
        // callers must handle null.
        if ((i >= KLApplication.LEVEL_COUNT) || (i < 0)) {
            Log.e(LOG_TAG, "Invalid level number. ["+i+"]");
            return null;
        }
        else return levelResults[i];
    }

    public int getLastCompletedLevel() {
        return lastCompletedLevel;
    }


    // query upgrade parameters

    public float getMinimumFlyingSpeed(AircraftParams planeModel) {
        // A higher lift factor lowers the minimum speed: speedX 10 with a factor of 1.25 gives 8.
        return planeModel.speedX / wingLiftEfficiency;
    }

    public float getGroundRunBeforeStop(AircraftParams planeModel) {
        return planeModel.groundRunBeforeStop / brakeEfficiency;
    }

    public float getLandingDescentDistance(AircraftParams planeModel) {
        return planeModel.landingDescentDistance / flapsEfficiency;
    }

    public float getBaseReloadTime(AircraftParams planeModel) {
        return planeModel.baseReloadTime / bombCrewDexterity;
    }

    public float getDivePerTurn(AircraftParams planeModel) {
        return planeModel.divePerTurn / pilotDexterity;
    }

    /**
     * Extra slots from upgrades are capped at Aircraft.MAX_BOMB_SLOTS whatever the model's base
     * count.
     */
    public int getBombSlotCount(AircraftParams planeModel) {
        return Math.min(planeModel.bombSlotCount + additionalBombSlots, Aircraft.MAX_BOMB_SLOTS);
    }

    public int getBombWeightLimit(AircraftParams planeModel) {
        // Multiplies and rounds, so weightLimit 400 with a factor of 1.25 gives 500.
        return Math.round(planeModel.weightLimit * engineEfficiency);
    }

    public int getBombSizeLimit(AircraftParams planeModel) {
        return Math.round(planeModel.baySize * bombBayExtension);
    }

    public float getBrakeEfficiency() {
        return brakeEfficiency;
    }

    public float getFlapsEfficiency() {
        return flapsEfficiency;
    }

    public float getBombCrewDexterity() {
        return bombCrewDexterity;
    }

    public int getAdditionalBombSlots() {
        return additionalBombSlots;
    }

    public float getBombBayExtension() {
        return bombBayExtension;
    }

    public float getEngineEfficiency() {
        return engineEfficiency;
    }

    public float getWingLiftEfficiency() {
        return wingLiftEfficiency;
    }

    public float getPilotDexterity() {
        return pilotDexterity;
    }

    // GAME PROCESSING

    public void registerGameStart(KLGameResults results) {
        // Counts a new game on the level's record and saves it at once, before any result exists.
        int levelNumber = results.level.levelNumber;
        levelResults[levelNumber].registerNewGame();
        updateLevelStatsStorage(levelNumber);
    }

    public void registerGameResults(KLGameResults results) {

        // Makes the call idempotent: a second call with the same results object returns before
        // touching stats or medals.
        if (results.isRegistered()) return;

        // Marks the results registered and updates their score before the level check, so an
        // out-of-range level still counts as registered.
        results.register();
        results.updateScore();

        int levelNumber = results.level.levelNumber;

        if ((levelNumber >= KLApplication.LEVEL_COUNT) || (levelNumber < 0)) {
            Log.e(LOG_TAG, "Invalid level number. ["+levelNumber+"]");
            return;
        }

        // update level scoreboard

        boolean result = levelResults[levelNumber].update(results);

        // A failed update writes nothing and skips both the last-completed check and the medal
        // evaluation.
        if (result) {
            updateLevelStatsStorage(levelNumber);

            // if this improves lastCompleted level
            if ((levelNumber > lastCompletedLevel) && (results.getNumOfStars() > 0)) {

                // Only moves forward, and only for a run with at least one star: with
                // lastCompletedLevel at 3, a starred finish of level 5 sets it to 5, while a
                // finish of level 2 changes nothing.
                lastCompletedLevel = levelNumber;

                SharedPreferences.Editor ed = profileDataStore.edit();
                ed.putInt(SPREF_LASTCOMPLETED, lastCompletedLevel);
                ed.apply();
            }

            // check for available medals
            app.getMedalAuthority().evaluateGameResults(results);
        }
        else {
            Log.e(LOG_TAG, "Level statistics update failed.");
        }
    }

    /**
     * Serializes the in-memory record for level i and overwrites its stored string; i is used
     * without a range check.
     */
    public void updateLevelStatsStorage(int i) {
        String json = levelResults[i].getSerializedData();
        SharedPreferences.Editor ed = levelDataStore.edit();
        ed.putString(SPREF_PREFIX_LEVELS+Integer.toString(i), json);
        ed.apply();
    }

    // finance (trading MC for WP etc)

    public boolean purchaseWisdom() {
        // Trades 10 metal coins for 300 wisdom points, and only when at least 10 coins are held.
        if (getMetalCoinBalance() >= MC_TO_WP_SOURCE) {
            deductMetalCoins(MC_TO_WP_SOURCE);
            addWisdomPoints(MC_TO_WP_DESTINATION);
            return true;
        }
        else return false;
    }

    /**
     * Each change is persisted immediately; negative values deduct, and no floor is enforced here.
     */
    public void addWisdomPoints(int toAdd) {
        wisdomPoints += toAdd;
        SharedPreferences.Editor ed = profileDataStore.edit();
        ed.putInt(SPREF_WISDOMBALANCE, wisdomPoints);
        ed.apply();
    }

    public void addMetalCoins(int toAdd) {
        metalCoins += toAdd;
        SharedPreferences.Editor ed = profileDataStore.edit();
        ed.putInt(SPREF_COINBALANCE, metalCoins);
        ed.apply();
    }

    /**
     * Implemented as adding the negated amount, so deducting 50 is the same as adding -50.
     */
    public void deductWisdomPoints(int toDeduct) {
        addWisdomPoints(-toDeduct);
    }

    public void deductMetalCoins(int toDeduct) {
        addMetalCoins(-toDeduct);
    }

    public boolean checkDailyReward() {

        Calendar now = Calendar.getInstance();
        long lastDailyTS = profileDataStore.getLong(SPREF_LASTDAILY, -1);
        Calendar lastDaily = Calendar.getInstance();
        lastDaily.setTime(new Date(lastDailyTS));

        // A new calendar day differs in year or day of year. With no stored timestamp, -1 ms falls
        // just before the epoch, so a first check normally grants the reward.
        if (now.get(Calendar.YEAR) != lastDaily.get(Calendar.YEAR)
                || now.get(Calendar.DAY_OF_YEAR) != lastDaily.get(Calendar.DAY_OF_YEAR)) {
            addWisdomPoints(DAILY_REWARD_WP);
            addMetalCoins(DAILY_REWARD_MC);
            SharedPreferences.Editor ed = profileDataStore.edit();
            // Stores the claim time rather than midnight, so the reward follows calendar days: a
            // claim at 23:50 and another at 00:10 the next day both succeed.
            ed.putLong(SPREF_LASTDAILY, now.getTimeInMillis());
            ed.apply();
            return true;
        }

        return false;
    }

    // default ordnance

    public ArrayList<Pair<String, Integer>> getDefaultOrdnance() {

        ArrayList<Pair<String, Integer>> ret = new ArrayList<>();

        // The loadout is a JSON array of objects with "type" and "amount" keys; a missing or
        // unparsable string falls back to the defaults below.
        String src = profileDataStore.getString(SPREF_ORDNANCE, null);

        JSONArray listObj = null;
        if (src != null) {
            try {
                listObj = new JSONArray(src);
            } catch (JSONException jex) {}
            catch (Exception ex) {
            }
        }


        if (listObj != null) { // initialize from profile storage

            // Reads at most MAX_BOMB_SLOTS entries, even if more were stored.
            for (int i=0; (i<listObj.length()) && (i < Aircraft.MAX_BOMB_SLOTS); i++) {
                String type = null;
                int amount = 0;
                try {
                    JSONObject obj = listObj.getJSONObject(i);
                    type = obj.getString(SPREF_ORDNANCE_TYPE);
                    amount = obj.getInt(SPREF_ORDNANCE_AMOUNT);
                } catch (JSONException ignore) {
                }

                // A missing field leaves type as null, which contains rejects, so incomplete or
                // unowned entries become empty slots while slot positions are kept.
                if (ownedBombTypes.contains(type)) {
                    ret.add(new Pair<>(type, amount));
                }
                else {
                    ret.add(new Pair<String, Integer>(null, 0));
                }
            }

        }
        else { // initialize with the first owned bomb type only

            // Requires at least one owned bomb type; it fills the first slot to MAX_BOMBS_PER_SLOT
            // and leaves two empty slots.
            ret.add(new Pair<>(ownedBombTypes.get(0), Aircraft.MAX_BOMBS_PER_SLOT));
            ret.add(new Pair<String, Integer>(null, 0));
            ret.add(new Pair<String, Integer>(null, 0));
        }

        return ret;
    }

    public void updateDefaultOrdnance(ArrayList<Pair<String, Integer>> ordnance) {
        int n = ordnance.size();
        JSONArray listObj = new JSONArray();
        Pair<String, Integer> ordItem;
        JSONObject od;
        // always store 3 slots, padding missing ones with a placeholder
        for (int i=0; i<Aircraft.MAX_BOMB_SLOTS; i++) {
            // Slots beyond the list's size are padded; entries past MAX_BOMB_SLOTS are dropped.
            if (i < n) {
                ordItem = ordnance.get(i);
            }
            else {
                ordItem = new Pair<>("-", 0);
            }
            od = new JSONObject();
            try {
                // org.json's put with a null value removes the key, so an empty (null, 0) slot is
                // stored without "type" and reads back as an empty slot.
                od.put(SPREF_ORDNANCE_TYPE, ordItem.first);
                od.put(SPREF_ORDNANCE_AMOUNT, ordItem.second);
            } catch (JSONException ignore) {}
            listObj.put(od);
        }
        SharedPreferences.Editor ed = profileDataStore.edit();
        ed.putString(SPREF_ORDNANCE, listObj.toString());
        ed.apply();
    }
}
