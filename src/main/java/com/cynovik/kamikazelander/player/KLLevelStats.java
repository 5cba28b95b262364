package com.cynovik.kamikazelander.player;

import com.cynovik.kamikazelander.game.KLGameResults;

import org.json.JSONException;
import org.json.JSONObject;

public class KLLevelStats
{
    public static final String  LOG_TAG = "LSD LevelStats";

    // json keys for serialization
    public static final String  KEY_BEST_STAR = "a";
    public static final String  KEY_BEST_SCORE = "b";
    public static final String  KEY_BEST_TS = "c";
    public static final String  KEY_GAMES_STARTED = "d";
    public static final String  KEY_GAMES_COMPLETED = "e";
    public static final String  KEY_GAMES_WON = "f";
    public static final String  KEY_TS_LAST = "g";
    public static final String  KEY_TS_FIRSTWON = "h";
    public static final String  KEY_BOMBS_TOTAL_WEIGHT = "i";

    // actual level stats

    // star at best run so far
    private int bestGameStars;
    // score at best game so far
    private int bestGameScore;
    // timestamp of the best game
    private long bestGameTS;

    // started games on this level
    private int startedGames;
    // games completed so far
    private int completedGames;
    // games won so far
    private int wonGames;

    // timestamp of the first won game
    private long firstWonGameTS;
    // timestamp of the last game on this level
    private long lastGameTS;
    // weight of all the bombs dropped through the level
    private long totalBombWeight;

    public KLLevelStats (String serializedStats)
    {
        JSONObject jsonData = null;

        try
        {
            // create json obj from string
            jsonData = new JSONObject(serializedStats);
        }

        // no data exists
        catch (JSONException | NullPointerException e)
        {
            jsonData = new JSONObject();
        }
        catch (Exception e)
        {
            jsonData = new JSONObject();
        }

        // load all stat fields from json object, defaulting to 0 (timestamps to -1)
        bestGameStars = jsonData.optInt(KEY_BEST_STAR, 0);
        bestGameScore = jsonData.optInt(KEY_BEST_SCORE, 0);
        bestGameTS = jsonData.optLong(KEY_BEST_TS, -1L);

        startedGames = jsonData.optInt(KEY_GAMES_STARTED, 0);
        completedGames = jsonData.optInt(KEY_GAMES_COMPLETED, 0);
        wonGames = jsonData.optInt(KEY_GAMES_WON, 0);

        firstWonGameTS = jsonData.optLong(KEY_TS_FIRSTWON, -1L);
        lastGameTS = jsonData.optLong(KEY_TS_LAST, -1L);

        totalBombWeight = jsonData.optLong(KEY_BOMBS_TOTAL_WEIGHT, 0L);
    }

    public int getBestGameScore()
    {
        return bestGameScore;
    }

    public int getBestGameStars()
    {
        return bestGameStars;
    }

    public long getBestGameTS()
    {
        return bestGameTS;
    }

    public int getCompletedGames()
    {
        return completedGames;
    }

    public long getFirstWonGameTS()
    {
        return firstWonGameTS;
    }

    public long getLastGameTS()
    {
        return lastGameTS;
    }

    public String getSerializedData()
    {
        JSONObject serializedJSONObj = new JSONObject();
        try
        {
            //save all stat fields to JSON obj for easy serialization
            serializedJSONObj.put(KEY_GAMES_STARTED, startedGames);
            serializedJSONObj.put(KEY_GAMES_COMPLETED, completedGames);
            serializedJSONObj.put(KEY_GAMES_WON, wonGames);

            serializedJSONObj.put(KEY_TS_LAST, lastGameTS);
            serializedJSONObj.put(KEY_TS_FIRSTWON, firstWonGameTS);

            serializedJSONObj.put(KEY_BEST_TS, bestGameTS);
            serializedJSONObj.put(KEY_BEST_SCORE, bestGameScore);
            serializedJSONObj.put(KEY_BEST_STAR, bestGameStars);
            serializedJSONObj.put(KEY_BOMBS_TOTAL_WEIGHT, totalBombWeight);
        }
        catch(JSONException e)
        {
            //failed to compose stats object
            return null;
        }

        return serializedJSONObj.toString();
    }

    public int getStartedGames()
    {
        return startedGames;
    }

    public long getTotalBombWeight()
    {
        return totalBombWeight;
    }

    public int getWonGames()
    {
        return wonGames;
    }

    public void registerNewGame()
    {
        startedGames ++;
    }

    public boolean update(KLGameResults results)
    {
        completedGames ++;
        lastGameTS = results.startTS;
        int gameStars = results.getNumOfStars();

        //if at least one star --> game won
        if(gameStars > 0)
        {
            wonGames ++;

            // if this was the first won game
            if(firstWonGameTS < 0)
            {
                firstWonGameTS = lastGameTS;
            }
        }

        //update bomb weight stat
        totalBombWeight += results.getWeightOfDroppedBombs();

        //if the score was better, replace best score and star
        int gameScore = results.getScore();

        // if this new game is actually better than the last best game, save its data
        if(gameScore > bestGameScore)
        {
            bestGameScore = gameScore;
            bestGameStars = gameStars;

            bestGameTS = lastGameTS;
        }

        return true;
    }

}
