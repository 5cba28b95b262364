/*
 * Hosts the game screen. onCreate reads the level number from the launching intent (1 if absent),
 * inflates the layout, finds the drawing surface and hands both to a new KLGameEngine. Back
 * presses go to the engine as interrupt requests, and the engine is stopped from both onStop and
 * onDestroy; onPause and onResume only call the superclass. showGameMessage lets callers flash a
 * short text over the game that fades out by itself.
 */
package com.cynovik.kamikazelander.game;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.cynovik.kamikazelander.R;

public class KLGameActivity extends AppCompatActivity {

    public static final String LOG_TAG = "LSD GameActivity";
    public static final String LEVEL_NUMBER = "level";

    private TextView gameMessage;
    private KLGameEngine gameEngine;

    /**
     * Handles an interrupt request from the user.
     */
    public void handleInterruptRequest() {
        gameEngine.handleGameInterruptRequest();
    }

    @Override
    public void onBackPressed() {
        handleInterruptRequest();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        int levelNumber = intent.getIntExtra( LEVEL_NUMBER, 1 );

        setContentView( R.layout.activity_game );

        gameMessage = findViewById( R.id.game_message );

        SurfaceView surfaceView = getSurfaceView();
        // Creation is aborted with an exception, because the engine would have no surface to draw
        // on.
        if ( surfaceView == null ) {
            throw new RuntimeException( "Cannot find surface view, game cannot be started!" );
        }

        // The engine is only built when none exists, so a repeated onCreate on the same instance
        // keeps the running engine.
        if ( gameEngine == null ) {
            gameEngine = new KLGameEngine( this, surfaceView, levelNumber );
        }

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // stopGame is also called from onStop, so a normal shutdown calls it twice in a row and it
        // has to tolerate a second call.
        gameEngine.stopGame();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStop() {
        super.onStop();
        gameEngine.stopGame();
    }

    /** Returns the holder of the surface the game draws to. */
    public SurfaceHolder getSurfaceHolder() {
        SurfaceView surfaceView = getSurfaceView();
        // Gives null instead of throwing; getSurfaceView has already logged the missing view.
        return surfaceView == null ? null : surfaceView.getHolder();
    }

    /** Returns the surface view used for drawing the game. */
    public SurfaceView getSurfaceView() {
        SurfaceView surfaceView = findViewById( R.id.game_surface );
        if ( surfaceView == null ) {
            Log.e( LOG_TAG, "Surface View cannot be found." );
        }
        return surfaceView;
    }

    /**
     * Displays a game message for a couple of moments.
     * @param message message to be shown to the user
     */
    public void showGameMessage(String message ) {
        gameMessage.setText( message );
        gameMessage.setVisibility( View.VISIBLE );

        // Alpha goes from 1 to 0. With the 1000 ms start offset and 1000 ms duration, the text
        // stays fully visible for one second and then fades over the next, about two seconds in
        // all.
        Animation fadeOutAnim = new AlphaAnimation( 1, 0 );
        fadeOutAnim.setStartOffset( 1000 );
        fadeOutAnim.setDuration( 1000 );
        fadeOutAnim.setAnimationListener( new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {}

            @Override
            public void onAnimationEnd(Animation animation) {
                // Without this the view would be drawn at full alpha again once the animation
                // ends.
                gameMessage.setVisibility( View.GONE );
            }

            @Override
            public void onAnimationRepeat(Animation animation) {}
        } );

        gameMessage.setAnimation( fadeOutAnim );
    }

}
