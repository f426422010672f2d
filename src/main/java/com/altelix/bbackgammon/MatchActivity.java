/*
 * Runs one match against the CPU, configured from five extras on the starting intent: an absent
 * int extra falls back to 1 and an absent cube flag to false. onCreate must set the content view
 * before it builds the GameEngine, because the engine's presenter places its GL view inside that
 * layout. Afterwards the activity only forwards pause and resume to the engine's surface view, so
 * the GL thread stops and restarts with the activity.
 */
package com.altelix.bbackgammon;

import android.app.Activity;
import android.os.Bundle;

import app.zalnovio.board.GameEngine;

/**
 * The match against the CPU, started by the settings screen's Start with the five settings as
 * extras.
 */
public class MatchActivity extends Activity
{
    /**
     * The five settings stay public fields so that tests and the engine can read back what the
     * intent carried.
     */
    public int difficultyLevel;
    public int matchLength;
    public boolean doublingCubeUsed;
    public int colorForPieces;
    public int boardDirection;
    public GameEngine engine;

    @Override
    public void onCreate( Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );
        // This must come before the engine is built, since the presenter looks for its container
        // in this layout.
        setContentView( R.layout.activity_game );

        // getIntExtra returns the default when the key is absent, so a bare launch plays with
        // every setting at 1 and no cube.
        difficultyLevel  = getIntent().getIntExtra( "difficulty_level", 1 );
        matchLength      = getIntent().getIntExtra( "match_length", 1 );
        doublingCubeUsed = getIntent().getBooleanExtra( "doubling_cube_used", false );
        colorForPieces   = getIntent().getIntExtra( "color_for_pieces", 1 );
        boardDirection   = getIntent().getIntExtra( "board_direction", 1 );

        // On the UI thread: the engine's presenter builds the GLSurfaceView in gameFrameLayout.
        // The last two settings go where the renderer expects the side and the board direction.
        engine = new GameEngine( this, difficultyLevel, matchLength, doublingCubeUsed, colorForPieces, boardDirection );
    }

    @Override
    public void onPause()
    {
        // engine is assigned only at the end of onCreate; the check stops a pause from failing
        // while it is still null.
        if ( engine != null )
            engine.presenter.surfaceView.onPause();
        // The surface pauses before super and resumes after it, so the GL thread never runs while
        // the activity is paused.
        super.onPause();
    }

    @Override
    public void onResume()
    {
        super.onResume();
        if ( engine != null )
            engine.presenter.surfaceView.onResume();
    }
}
