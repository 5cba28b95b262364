/*
 * Awards medals after each game and queues their reward ceremonies. evaluateGameResults runs seven
 * scenario methods, each turning a game or profile value into a grade by walking a limit array
 * from resources. It compares each result with the medal cached in playerMedals, credits coins and
 * wisdom to the profile for every newly reached grade, stores the medal as JSON in
 * SharedPreferences and appends a ceremony to a pipe-separated pending list.
 * conductPendingCeremonies later shows one dialog per pending entry, and closing a dialog removes
 * that entry from storage.
 */
package com.cynovik.kamikazelander.player;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.cynovik.kamikazelander.KLApplication;
import com.cynovik.kamikazelander.R;
import com.cynovik.kamikazelander.game.KLGameResults;
import com.cynovik.kamikazelander.utils.DialogHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

public class KLMedalAuthority {

    public static final String APP_MEDAL_DATA = "KLMedals";
    public static final String LOG_TAG = "LSD MedalAuthority";
    private static final String MEDAL_DATA_PREFIX = "medalData_";
    private static final String PENDING_CEREMONIES = "pendingCeremonies";

    public static final int GRADE_NONE = 0;
    public static final int GRADE_BRONZE = 1;
    public static final int GRADE_SILVER = 2;
    public static final int GRADE_GOLD = 3;
    /**
     * Gold is the top grade, so this equals the number of earnable grades and the number of limit
     * entries each scenario method reads.
     */
    public static final int GRADE_COUNT = GRADE_GOLD;

    public static final String MEDAL_ID_HIGHSCORE = "HiSc";
    public static final String MEDAL_ID_LEVELCOMPLETION = "LeCo";
    public static final String MEDAL_ID_LEVELREPLAY = "LeRe";
    public static final String MEDAL_ID_MINBOMBS = "MiBo";
    public static final String MEDAL_ID_NOWASTE = "NoWa";
    public static final String MEDAL_ID_TOTALBOMBS = "ToBo";
    public static final String MEDAL_ID_TOTALSTARS = "ToSt";

    /**
     * Indexed by grade; evaluateGameResults reads indices GRADE_BRONZE through GRADE_GOLD, so both
     * arrays need at least four entries, and index 0 is never read there.
     */
    public final int[] medalRewardsWisdom;
    public final int[] medalRewardsCoins;

    private final KLApplication app;
    /**
     * The player's best medal per medal ID, loaded in the constructor and updated together with
     * the stored copy by evaluateGameResults.
     */
    private final HashMap<String, KLPlayerMedal> playerMedals;
    private final KLPlayerProfile profile;
    private final Resources res;
    /**
     * Medal IDs from the resource array; only these IDs are loaded from storage, and its length
     * sizes the evaluation array.
     */
    private final String[] medalTypes;
    private final int medalTypeCount;

    private SharedPreferences dataStore;
    /**
     * Replaced with a fresh editor before every write, and each write ends with apply().
     */
    private SharedPreferences.Editor dataEditor;

    public KLMedalAuthority(KLApplication app) throws Exception {

        super();
        this.app = app;
        profile = this.app.getPlayerProfile();
        res = app.getResources();
        // A null store makes construction fail at once with an Exception.
        dataStore = app.getSharedPreferences(APP_MEDAL_DATA, Context.MODE_PRIVATE);
        if (dataStore == null) {
            throw new Exception("Cannot acquire SharedPreferences data store [" + APP_MEDAL_DATA + "]");
        }
        medalRewardsWisdom = res.getIntArray(R.array.medals_rewards_wisdom);
        medalRewardsCoins = res.getIntArray(R.array.medals_rewards_coins);

        medalTypes = res.getStringArray(R.array.medals_inventory);
        medalTypeCount = medalTypes.length;
        playerMedals = new HashMap<>();
        // Unearned medals have no stored key and stay absent from the map; a stored string that
        // KLPlayerMedal cannot parse throws out of this constructor.
        for (String m : medalTypes) {
            String data = dataStore.getString(MEDAL_DATA_PREFIX + m, null);
            if (data != null) {
                playerMedals.put(m, new KLPlayerMedal(data));
            }
        }
    }

    /**
     * Merges new ceremonies into the stored list by medal code: a ceremony whose code is already
     * pending adds its rewards to that entry instead of forming a second one. For example, a
     * pending bronze worth 10 coins plus a new silver worth 20 becomes one entry worth 30 coins.
     */
    private void addPendingCeremonies(MedalCeremonyData[] ceremonies) {
        boolean added;
        MedalCeremonyData[] pendingData = getPendingCeremonies();
        ArrayList<MedalCeremonyData> pendingCeremonies = new ArrayList<>(Arrays.asList(pendingData));
        for (MedalCeremonyData data: ceremonies) {
            added = false;
            String medalToAdd = data.medalCode;
            for (MedalCeremonyData c: pendingCeremonies) {
                if (c.medalCode.equals(medalToAdd)) {
                    c.combineRewards(data);
                    added = true;
                    break;
                }
            }
            if (!added) {
                pendingCeremonies.add(data);
            }
        }
        updatePendingCeremonies(pendingCeremonies);
    }

    /**
     * Rewrites the stored list without any entry whose code equals medalID; called when a ceremony
     * dialog is closed.
     */
    private void removePendingCeremony(String medalID) {
        MedalCeremonyData[] addedCeremonies = getPendingCeremonies();
        ArrayList<MedalCeremonyData> pendingCeremonies = new ArrayList<>();
        for (MedalCeremonyData data: addedCeremonies) {
            if (!data.medalCode.equals(medalID)) {
                pendingCeremonies.add(data);
            }
        }
        updatePendingCeremonies(pendingCeremonies);
    }

    /**
     * Keyed by the prefix plus the medal ID; apply() updates the in-memory preferences at once and
     * writes to disk in the background, so later reads in this object see the new value.
     */
    private void saveMedalData(KLPlayerMedal medal) {
        String data = medal.getSerializedData();
        String medalID = medal.getID();
        dataEditor = dataStore.edit();
        dataEditor.putString(MEDAL_DATA_PREFIX + medalID, data);
        dataEditor.apply();
    }

    /**
     * Opens every dialog without waiting for any to close, so several ceremonies appear together;
     * entries stay stored until their close icon is pressed, so ones left open reappear on the
     * next call.
     */
    public void conductPendingCeremonies(Context ctx) {
        MedalCeremonyData[] pendingCeremonies = getPendingCeremonies();
        if (pendingCeremonies != null && pendingCeremonies.length > 0) {
            for (MedalCeremonyData data: pendingCeremonies) {
                showMedalAwardDialog(ctx, data);
            }
        }
    }

    /**
     * Only the first seven slots are filled, so the medal inventory array must list at least seven
     * IDs; any further slots stay null and are skipped. Slots need not match medalTypes by
     * position, because each medal carries its own ID and lookup goes by that ID.
     */
    public void evaluateGameResults(KLGameResults results) {

        int gradeIndex;
        KLPlayerMedal medal;
        KLPlayerMedal[] evaluations = new KLPlayerMedal[medalTypeCount];
        ArrayList<MedalCeremonyData> medalsEarned = new ArrayList<>();

        // Scenario evaluation
        evaluations[0] = highScoreMedal(results);
        evaluations[1] = levelCompletedMedal(results);
        evaluations[2] = levelReplayedMedal(results);
        evaluations[3] = minimumBombsMedal(results);
        evaluations[4] = noWasteMedal(results);
        evaluations[5] = totalBombsMedal(results);
        evaluations[6] = totalStarsMedal(results);

        for (int i = 0; i < medalTypeCount; i++) {

            medal = evaluations[i];
            // Null means the scenario did not apply to this game, such as a lost level or too few
            // bombs; grade 0 means no limit was reached.
            if (medal == null || medal.getGrade() == GRADE_NONE) {
                continue;
            }

            int medalGrade = medal.getGrade();
            String medalID = medal.getID();
            KLPlayerMedal currentMedal = playerMedals.get(medalID);
            if (currentMedal == null || medalGrade > currentMedal.getGrade()) {
                // A missing or inferior medal is replaced by this new one; medal code and grade determine the Ceremony
                gradeIndex = currentMedal == null? GRADE_BRONZE: currentMedal.getGrade() + 1;
                int medalWisdomReward = 0;
                int medalCoinReward = 0;
                // Example: with no current medal and a new silver, indices 1 and 2 are summed; a
                // current silver upgraded to gold adds only index 3.
                while (gradeIndex <= medalGrade) {
                    // Collect every level of reward collected up to this one
                    medalWisdomReward += medalRewardsWisdom[gradeIndex];
                    medalCoinReward += medalRewardsCoins[gradeIndex];
                    gradeIndex++;
                }
                MedalCeremonyData ceremony = new MedalCeremonyData(medalID, medalWisdomReward, medalCoinReward);
                app.logFirebaseEvent(KLApplication.EVENT_MEDAL_WON, medalID, Integer.toString(medalGrade));
                // The profile is credited here, so the ceremony only displays rewards already
                // granted.
                profile.addMetalCoins(medalCoinReward);
                profile.addWisdomPoints(medalWisdomReward);
                playerMedals.put(medalID, medal);
                saveMedalData(medal);
                medalsEarned.add(ceremony);
            } else if (medal.isBetter(currentMedal)) {
                playerMedals.put(medalID, medal);
                saveMedalData(medal);
            }
        }

        if (medalsEarned.size() > 0) {
            MedalCeremonyData[] ceremonies = medalsEarned.toArray(new MedalCeremonyData[0]);
            addPendingCeremonies(ceremonies);
        }
    }

    /**
     * Reads the string resource medal_<code>_summary; a code without one gives identifier 0, and
     * getString then throws Resources.NotFoundException. Format arguments differ per medal: NoWa
     * gets the qualifying bomb count and the hit ratio as a percentage (0.75 becomes 75.0), ToBo
     * gets the float best value, the others get it truncated to int, and codes outside the switch
     * return the template unformatted.
     */
    public String getMedalCitation(KLPlayerMedal medal) {
        String medalCode = medal.getID();
        String identifier = "medal_" + medalCode + "_summary";
        int resID = res.getIdentifier(identifier, "string", app.getPackageName());
        String medalDesc = res.getString(resID);
        switch (medalCode) {
            case MEDAL_ID_NOWASTE:
                int bombCount = res.getInteger(R.integer.medal_NoWa_qualifyingLimit);
                medalDesc = String.format(medalDesc, bombCount, medal.getBest() * 100);
                break;
            case MEDAL_ID_TOTALBOMBS:
                medalDesc = String.format(medalDesc, medal.getBest());
                break;
            case MEDAL_ID_HIGHSCORE:
            case MEDAL_ID_LEVELCOMPLETION:
            case MEDAL_ID_LEVELREPLAY:
            case MEDAL_ID_MINBOMBS:
            case MEDAL_ID_TOTALSTARS:
                medalDesc = String.format(medalDesc, (int) medal.getBest());
                break;
        }
        return medalDesc;
    }

    /**
     * Same lookup pattern with the _title suffix; a missing resource throws the same way.
     */
    public String getMedalTitle(String medalCode) {
        String identifier = "medal_" + medalCode + "_title";
        int resID = res.getIdentifier(identifier, "string", app.getPackageName());
        return res.getString(resID);
    }

    public String getMedalTitle(KLPlayerMedal medal) {
        return getMedalTitle(medal.getID());
    }

    /**
     * Returns the internal array itself, so a caller's changes to it are seen by this object.
     */
    public String[] getMedalTypes() {
        return medalTypes;
    }

    /**
     * Never returns null: an absent or empty value gives an empty array. The pattern is a
     * character class because a bare | means alternation in a regex. Each call parses fresh
     * objects, so changing a returned entry alters nothing stored until updatePendingCeremonies
     * writes it.
     */
    public MedalCeremonyData[] getPendingCeremonies() {
        String serializedData = dataStore.getString(PENDING_CEREMONIES, "");
        MedalCeremonyData[] datas;
        if (serializedData.length() == 0) {
            datas = new MedalCeremonyData[0];
        } else {
            String[] rawDatas = serializedData.split("[|]");
            datas = new MedalCeremonyData[rawDatas.length];
            for (int i = 0; i < rawDatas.length; i++) {
                datas[i] = new MedalCeremonyData(rawDatas[i]);
            }

        }
        return datas;
    }

    public KLPlayerMedal getPlayerMedal(String medalCode) {
        return playerMedals.get(medalCode);
    }

    /**
     * The grade is the index of the first limit the score falls below, or gold if it reaches all
     * three. With limits 100, 500 and 1000, a score of 600 passes 100 and 500 but falls below
     * 1000, giving grade 2 (silver); a score of 50 gives 0, which evaluateGameResults ignores.
     */
    public KLPlayerMedal highScoreMedal(KLGameResults results) {
        // Scenario check - total score
        int gradeLimit;
        int[] scoreLimits = res.getIntArray(R.array.medal_HiSc_limits);
        int score = results.getScore();
        int grade = GRADE_GOLD;
        for (int i = 0; i < GRADE_COUNT; i++) {
            gradeLimit = scoreLimits[i];
            if (score < gradeLimit) {
                grade = i;
                break;
            }
        }

        return new KLPlayerMedal(MEDAL_ID_HIGHSCORE, score, grade, results.startTS);
    }

    /**
     * Grades the level's won-game count read from the profile, not a value from the results; the
     * results only supply the level number and the stars that gate the check.
     */
    public KLPlayerMedal levelCompletedMedal(KLGameResults results) {
        // Scenario check - count of level completions
        int gradeSteps;
        KLLevelStats stats;
        if (results.getNumOfStars() == 0) { // No stars, level not won
            return null;
        }
        int[] completionStepsRequired = res.getIntArray(R.array.medal_LeCo_limits);
        stats = profile.getLevelStats(results.level.levelNumber);
        int currentLevelCompletions = stats.getWonGames();
        int grade = GRADE_GOLD;
        for (int i = 0; i < GRADE_COUNT; i++) {
            gradeSteps = completionStepsRequired[i];
            if (currentLevelCompletions < gradeSteps) {
                grade = i;
                break;
            }
        }

        return new KLPlayerMedal(MEDAL_ID_LEVELCOMPLETION, currentLevelCompletions, grade, results.startTS);
    }

    /**
     * Runs whether or not the game was won, grading the level's completed-game count from the
     * profile.
     */
    public KLPlayerMedal levelReplayedMedal(KLGameResults results) {
        // Scenario check - count of level replays
        int gradeLimit;
        KLLevelStats stats;
        int[] completionRequired = res.getIntArray(R.array.medal_LeRe_limits);
        stats = profile.getLevelStats(results.level.levelNumber);
        int currentLevelCompletions = stats.getCompletedGames();
        int grade = GRADE_GOLD;
        for (int i = 0; i < GRADE_COUNT; i++) {
            gradeLimit = completionRequired[i];
            if (currentLevelCompletions < gradeLimit) {
                grade = i;
                break;
            }
        }

        return new KLPlayerMedal(MEDAL_ID_LEVELREPLAY, currentLevelCompletions, grade, results.startTS);
    }

    /**
     * The comparison is reversed: the grade is the index of the first limit the bomb count
     * exceeds, so fewer bombs rank higher. With limits 10, 6 and 3, dropping 5 bombs exceeds only
     * 3, giving grade 2, and 3 or fewer bombs gives gold.
     */
    public KLPlayerMedal minimumBombsMedal(KLGameResults results) {
        // Scenario check - number of bombs dropped
        int gradeLimit;
        if (results.getNumOfStars() == 0) { // No stars, level not won
            return null;
        }
        int[] bombCountLimits = res.getIntArray(R.array.medal_MiBo_limits);
        int bombs = results.getNumOfDroppedBombs();
        int grade = GRADE_GOLD;
        for (int i = 0; i < GRADE_COUNT; i++) {
            gradeLimit = bombCountLimits[i];
            if (bombs > gradeLimit) {
                grade = i;
                break;
            }
        }

        return new KLPlayerMedal(MEDAL_ID_MINBOMBS, bombs, grade, results.startTS);
    }

    public KLPlayerMedal noWasteMedal(KLGameResults results) {
        // Scenario check - number of bomb hits
        float gradeLimit;
        String[] gradeLimits;
        int grade;
        gradeLimits = res.getStringArray(R.array.medal_NoWa_limits);
        int bombCount = res.getInteger(R.integer.medal_NoWa_qualifyingLimit);
        int bombs = results.getNumOfDroppedBombs();
        float hits = results.getNumOfHitBombs();
        // Float division, so 0 hits over 0 bombs gives NaN instead of throwing; the qualifying
        // check below discards that game whenever the limit is positive.
        float ratio = hits / bombs;
        grade = GRADE_GOLD;
        if (bombs < bombCount) {
            return null; // Too few bombs dropped to qualify for the medal
        }
        for (int i = 0; i < GRADE_COUNT; i++) {
            // Limits come from a string array and are parsed as floats; with limits 0.5, 0.75 and
            // 0.9, a ratio of 0.8 falls below only 0.9, giving silver.
            gradeLimit = Float.parseFloat(gradeLimits[i]);
            if (ratio < gradeLimit) {
                grade = i;
                break;
            }
        }

        return new KLPlayerMedal(MEDAL_ID_NOWASTE, ratio, grade, results.startTS);
    }

    /**
     * Displays the player's stored medal for the ceremony's code, not a grade held in the
     * ceremony, so a merged entry shows the latest grade beside the summed rewards.
     */
    public void showMedalAwardDialog(Context ctx, MedalCeremonyData cerData) {

        KLPlayerMedal medal = getPlayerMedal(cerData.medalCode);
        AlertDialog celebrationDialog;

        ViewGroup layout = (ViewGroup) LayoutInflater.from(ctx).inflate(R.layout.dialog_medal_ceremony, null, false);

        TextView title = layout.findViewById(R.id.medal_title);
        title.setText(getMedalTitle(medal));

        ImageView ribbonImage = layout.findViewById(R.id.ribbonDisplay);
        String medalCode = medal.getID();
        // Drawable names are built at runtime: ribbon_ plus the lowercase code, then medal_star_
        // plus the grade number.
        int imageID = res.getIdentifier("ribbon_" + medalCode.toLowerCase(), "drawable", app.getPackageName());
        ribbonImage.setImageResource(imageID);
        imageID = res.getIdentifier("medal_star_" + medal.getGrade(), "drawable", app.getPackageName());
        ImageView starImage = layout.findViewById(R.id.starDisplay);
        starImage.setImageResource(imageID);

        TextView citation = layout.findViewById(R.id.medal_citation);
        citation.setText(getMedalCitation(medal));

        TextView reward = layout.findViewById(R.id.medal_reward);
        String template = res.getString(R.string.medals_reward);
        // The template receives coins first, then wisdom.
        reward.setText(String.format(template, cerData.coinReward, cerData.wisdomReward));

        AlertDialog.Builder dialog = new AlertDialog.Builder(ctx);
        // Not cancelable, so the back key and taps outside cannot dismiss it; the close icon is
        // the only way out and the only place the pending entry is removed.
        dialog.setCancelable(false);
        dialog.setView(layout);
        celebrationDialog = dialog.create();

        ImageView closeDialogIcon = layout.findViewById(R.id.close_dialog_icon);
        closeDialogIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Removes by code, so a merged entry for this medal disappears as a whole.
                removePendingCeremony(medal.getID());
                celebrationDialog.dismiss();
            }
        });

        celebrationDialog.getWindow().setWindowAnimations(R.style.KamikazeLander_Dialogs_Animated);
        celebrationDialog.show();
        DialogHelper.adaptDialogSize(celebrationDialog, R.id.medal_ceremony_dialog, false);

    }

    public KLPlayerMedal totalBombsMedal(KLGameResults results) {
        // Scenario check - total bombs used in profile
        int gradeLimit;
        // A long total, so summing every level's bomb weight cannot overflow an int.
        long bombWeight = 0;
        KLLevelStats levelData;
        int[] bombWeightLimits = res.getIntArray(R.array.medal_ToBo_limits);
        int highestLevel = profile.getLastCompletedLevel();
        // The loop runs one level past the last completed one, so that level's bomb weight is
        // counted too, unless the last level is completed.
        for (int i = 0; i <= Math.min(highestLevel + 1, KLApplication.LEVEL_COUNT - 1); i++) {
            levelData = profile.getLevelStats(i);
            bombWeight += levelData.getTotalBombWeight();
        }
        int grade = GRADE_GOLD;
        for (int i = 0; i < GRADE_COUNT; i++) {
            gradeLimit = bombWeightLimits[i];
            if (bombWeight < gradeLimit) {
                grade = i;
                break;
            }
        }

        // The stored best value is the total divided by 1000, e.g. 12500 becomes 12.5, while
        // grading above used the undivided total.
        return new KLPlayerMedal(MEDAL_ID_TOTALBOMBS, (float) bombWeight / 1000f, grade, results.startTS);
    }

    public KLPlayerMedal totalStarsMedal(KLGameResults results) {
        // Scenario check - total stars collected in profile
        int gradeLimit;
        KLLevelStats levelData;
        int totalStars = 0;
        int[] starRequired = res.getIntArray(R.array.medal_ToSt_limits);
        int highestLevel = profile.getLastCompletedLevel();
        // Sums each level's best star count from level 0 through the last completed level; later
        // levels add nothing.
        for (int i = 0; i <= highestLevel; i++) {
            levelData = profile.getLevelStats(i);
            totalStars += levelData.getBestGameStars();
        }
        int grade = GRADE_GOLD;
        for (int i = 0; i < GRADE_COUNT; i++) {
            gradeLimit = starRequired[i];
            if (totalStars < gradeLimit) {
                grade = i;
                break;
            }
        }

        return new KLPlayerMedal(MEDAL_ID_TOTALSTARS, totalStars, grade, results.startTS);
    }

    /**
     * Joins serialized entries with | and then drops the trailing separator; an empty list stores
     * an empty string, which getPendingCeremonies reads back as no ceremonies.
     */
    public void updatePendingCeremonies(ArrayList<MedalCeremonyData> ceremonyList) {
        StringBuilder sb = new StringBuilder();
        for (MedalCeremonyData data: ceremonyList) {
            sb.append(data.serialize());
            sb.append("|");
        }
        sb.setLength(Math.max(0, sb.length() - 1));
        dataEditor = dataStore.edit();
        dataEditor.putString(PENDING_CEREMONIES, sb.toString());
        dataEditor.apply();
    }

    /**
     * One queued reward display: a medal code plus the coins and wisdom to show, stored as
     * code:wisdom:coin.
     */
    public static class MedalCeremonyData {

        private static final String SEPARATOR = ":";

        public final String medalCode;
        private int coinReward;
        private int wisdomReward;

        /**
         * Wisdom comes before coin here, matching the serialized order.
         */
        public MedalCeremonyData(String medalCode, int wisdomReward, int coinReward) {
            this.medalCode = medalCode;
            this.wisdomReward = wisdomReward;
            this.coinReward = coinReward;
        }

        /**
         * Adds the other entry's rewards only when the codes match; otherwise it returns false and
         * changes nothing.
         */
        public boolean combineRewards(MedalCeremonyData otherData) {
            if (!otherData.medalCode.equals(medalCode)) {
                return false;
            }
            this.coinReward += otherData.coinReward;
            this.wisdomReward += otherData.wisdomReward;

            return true;
        }

        public int getCoinReward() {
            return coinReward;
        }

        public int getWisdomReward() {
            return wisdomReward;
        }

        public String serialize() {
            return medalCode + SEPARATOR + wisdomReward + SEPARATOR + coinReward;
        }

        /**
         * Reverses serialize(): splits on the colon into at most three parts, reading the second
         * as wisdom and the third as coins.
         */
        public MedalCeremonyData(String serialized) {
            String[] rawData = serialized.split("[" + SEPARATOR + "]", 3);
            this.medalCode = rawData[0];
            this.wisdomReward = Integer.parseInt(rawData[1]);
            this.coinReward = Integer.parseInt(rawData[2]);
        }
    }
}
