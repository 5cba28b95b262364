package com.cynovik.kamikazelander.game;

import android.os.SystemClock;
import android.util.Log;

/**
 * Thread that calls engine.tick() again and again. It sleeps so each cycle lasts about 1000/TPS ms
 * and re-tunes TPS from the measured tick cost every 50 ticks.
 */
public class KLMetronome extends Thread {

    public static final String LOG_TAG = "LSD KLMetronome";

    private final KLGameEngine engine;
    private long loopCycleMillis = 0;
    private int ticksPerSec;
    private volatile boolean isRunning;

    public KLMetronome( KLGameEngine gameEngine ) {
        engine = gameEngine;
    }

    /**
     * Does the necessary cleanup before the engine is destroyed.
     */
    public void cleanup() {
        // Only clears the flag; the loop ends after the current tick and sleep.
        setRunning( false );
    }

    /**
     * Is the metronome running?
     * @return is the thread running?
     */
    @SuppressWarnings("unused")
    public boolean isRunning() {
        return isRunning;
    }


    /**
     * Implementation of the loop for the thread.
     */
    @Override
    public void run() {
        long timeSum = 0;
        long processTime;
        int ticksInCycle = 0;
        while ( isRunning ) {
            processTime = SystemClock.uptimeMillis();

            //process tick
            engine.tick();

            // check time spent with processing
            processTime = SystemClock.uptimeMillis() - processTime;
            // Only tick work is measured here; sleep time never enters the average.
            timeSum += processTime;
            ticksInCycle++;

            // for statistics, calc, set TPS level to the engine
            if ( ticksInCycle >= 50 ) {
                // current actual TPS (average ms used by 1 tick)
                int newTPS = (int)Math.floor( ( 1000f / ( (float)timeSum / (float)ticksInCycle ) ) * .9 );

                // TPS change based on the current level
                if ( newTPS > ticksPerSec ) {
                    // The change is limited to 10% per 50-tick cycle; from 60 TPS it can rise to
                    // at most 66 or fall to at least 54.
                    newTPS = Math.min( (int)Math.ceil( ticksPerSec * 1.1f ), newTPS );
                } else {
                    newTPS = Math.max( (int)Math.floor( ticksPerSec * .9f ), newTPS );
                }

                // notifying the TPS change
                if ( newTPS != ticksPerSec ) {
                    setTPS( newTPS );
                    engine.updateTPS( newTPS );
                }

                // reset counters
                ticksInCycle = 0;
                timeSum = 0;
            }

            // sleep until next tick is expected
            if ( processTime < loopCycleMillis ) {
                try {
                    Thread.sleep( loopCycleMillis - processTime );
                } catch ( InterruptedException exc ) {
                    Log.e( LOG_TAG, "Interrupted while sleeping" );
                }
            }
        }
    }

    /**
     * Sets the flag that indicates whether the metronome is running or not.
     * @param status running or not;
     */
    public void setRunning( boolean status ) {
        isRunning = status;
    }

    /**
     * Sets the prospective number of ticks per second.
     * Notice that this is valid only once, so has to be changed with every new TPS value.
     * @param newTPS ticks per second
     */
    public void setTPS( int newTPS ) {
        // 0 would divide by zero below.
        if ( newTPS == 0 ) {
            Log.w( LOG_TAG, "Setting of 0 TPS is not possible, changing to 1 TPS." );
            newTPS = 1;
        }
        ticksPerSec = newTPS;
        // Integer division truncates: 60 TPS gives 16 ms cycles.
        loopCycleMillis = 1000 / newTPS;
    }

    @Override
    public void start() {
        // Set before the thread starts, or its loop could see false and end at once.
        isRunning = true;
        super.start();
    }
    
}
