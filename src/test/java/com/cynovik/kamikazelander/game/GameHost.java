package com.cynovik.kamikazelander.game;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers;

/**
 * Plays the host's part for a game: Robolectric fires no surface callbacks and runs no metronome
 * thread here, so this fires surfaceCreated, taps the surface and ticks the engine itself.
 */
class GameHost {

    final KLGameActivity activity;
    final KLGameEngine engine;
    final SurfaceView surface;

    GameHost(int level) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), KLGameActivity.class)
                .putExtra(KLGameActivity.LEVEL_NUMBER, level);
        activity = Robolectric.buildActivity(KLGameActivity.class, intent).setup().get();
        surface = activity.getSurfaceView();
        engine = ReflectionHelpers.getField(activity, "gameEngine");
        createSurface();
    }

    /** Hands the engine its surface, as the host does at the start and on every return. */
    void createSurface() {
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(surface).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceCreated(holder);
        }
        ShadowLooper.idleMainLooper();
    }

    <T> T field(String name) {
        return ReflectionHelpers.getField(engine, name);
    }

    /** Marks the game running, as Play does, without a metronome thread ticking beside the test. */
    void run() {
        KLMetronome metronome = new KLMetronome(engine);
        metronome.setRunning(true);
        ReflectionHelpers.setField(engine, "metronome", metronome);
    }

    boolean running() {
        KLMetronome metronome = field("metronome");
        return metronome != null && metronome.isRunning();
    }

    void tap(int x, int y) {
        surface.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
        ShadowLooper.idleMainLooper();
    }

    /** Taps the centre of a dashboard slot: 0 status, 1 landing, 2 to 4 bays A to C. */
    void tapSlot(int slot) {
        Rect box = ((Rect[]) field("dashboardSlotBoxes"))[slot];
        tap((int) field("controlAreaLeftOffset") + box.centerX(), (int) field("controlAreaTopOffset") + box.centerY());
    }

    void tapSky() {
        tap((int) field("gameAreaLeftOffset") + 100, (int) field("gameAreaTopOffset") + 100);
    }

    /** Ticks until the game stops, at most the given number of ticks; returns the ticks run. */
    int tickUntilStopped(int limit) {
        int ticks = 0;
        while (running() && ticks < limit) {
            engine.tick();
            ticks++;
        }
        ShadowLooper.idleMainLooper();
        return ticks;
    }
}
