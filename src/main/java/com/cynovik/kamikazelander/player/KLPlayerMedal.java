/*
 * Holds one immutable medal record of ID, best value, grade and achievement timestamp, and
 * converts it to and from a JSON string for storage. isBetter ranks two records of the same medal
 * by grade first and best value second.
 */
package com.cynovik.kamikazelander.player;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class KLPlayerMedal {

    public static final String KEY_BEST = "best";
    public static final String KEY_GRADE = "grade";
    public static final String KEY_ID = "id";
    public static final String KEY_TS = "ts";

    public static final String LOG_TAG = "LSD PlayerMedal";

    private final long achievedOn;
    private final float bestValue;
    private final String id;
    private final int grade;

    public KLPlayerMedal(String medalID, float value, int grade, long achievedOn) {
        id = medalID;
        bestValue = value;
        this.grade = grade;
        this.achievedOn = achievedOn;
    }

    public float getBest() {
        return bestValue;
    }

    public int getGrade() {
        return grade;
    }

    public String getID() {
        return id;
    }

    /**
     * Returns null when JSONObject rejects a value, such as a NaN or infinite best value.
     */
    public String getSerializedData() {

        String result;
        JSONObject data = new JSONObject();

        try {
            data.put(KEY_ID, id);
            data.put(KEY_BEST, bestValue);
            data.put(KEY_GRADE, grade);
            data.put(KEY_TS, achievedOn);

            result = data.toString();
        } catch (JSONException jsone) {
            result = null;
        }

        return result;
    }

    // Checks whether this instance of the medal is better than the given (previous) one
    public boolean isBetter(KLPlayerMedal medal) {
        // A missing earlier medal always counts as beaten.
        if (medal == null) {
            return true;
        }

        if (!id.equals(medal.id)) {
            Log.w(LOG_TAG, "Mismatching medal types! [" + id + " vs " + medal.id + "]");
            return false;
        }

        // For example, silver 120 beats silver 100, but bronze 500 loses to silver 100.
        return (grade == medal.grade)?
                    bestValue > medal.bestValue:
                    grade > medal.grade;
    }

    /**
     * Needs id, best and ts; a missing grade reads as 0, meaning no grade. A JSONException is
     * rethrown unchanged to the caller.
     */
    public KLPlayerMedal(String serializedData) throws Exception {

        JSONObject data;
        try {
            data = new JSONObject(serializedData);
            id = data.getString(KEY_ID);
            bestValue = (float) data.getDouble(KEY_BEST);
            // Optional
            grade = data.optInt(KEY_GRADE, 0);
            achievedOn = data.getLong(KEY_TS);
        } catch (JSONException jsone) {
            throw jsone;
        } catch (Exception exc) {
            throw exc;
        }
    }

}
