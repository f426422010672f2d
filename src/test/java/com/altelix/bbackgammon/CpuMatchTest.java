package com.altelix.bbackgammon;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import java.time.Duration;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import app.coeffs.BoardLayout;
import app.zalnovio.board.BoardRenderer;
import app.zalnovio.board.GameEngine;
import app.zalnovio.board.GamePresenter;
import app.zalnovio.db.EasyGameStateDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/**
 * The match against the CPU, opened as the settings screen opens it. Animations run on the real
 * clock, so each wait draws frames and runs the main looper's retries until its condition holds.
 */
@RunWith( RobolectricTestRunner.class )
@Config( qualifiers = "w640dp-h360dp-land" )
public class CpuMatchTest
{
    ActivityController<MatchActivity> controller;
    GameEngine e;
    GamePresenter p;
    BoardRenderer r;

    void open( int level, int length, boolean doubling )
    {
        Intent intent = new Intent( RuntimeEnvironment.getApplication(), MatchActivity.class )
                .putExtra( "difficulty_level", level ).putExtra( "match_length", length )
                .putExtra( "doubling_cube_used", doubling ).putExtra( "color_for_pieces", 1 ).putExtra( "board_direction", 1 );
        controller = Robolectric.buildActivity( MatchActivity.class, intent ).setup();
        e = controller.get().engine;
        p = e.presenter;
        r = p.renderer;
        // The surface callbacks run on the GL thread, as a device runs them.
        p.surfaceView.queueEvent( () -> GlScreen.show( r, p.surfaceView ) );
    }

    /** A saved game, one {player, type, values...} row per event, as the engine records them. */
    static void saved( int[]... rows )
    {
        EasyGameStateDatabase db = new EasyGameStateDatabase( RuntimeEnvironment.getApplication() );
        for ( int[] row : rows )
            db.saveMove( row[ 0 ], row[ 1 ], Arrays.copyOfRange( row, 2, row.length ) );
    }

    void until( BooleanSupplier condition ) throws InterruptedException
    {
        long end = System.currentTimeMillis() + 30000;
        while ( !condition.getAsBoolean() )
        {
            assertTrue( "timed out", System.currentTimeMillis() < end );
            p.surfaceView.queueEvent( () -> r.onDrawFrame( null ) );
            GlScreen.sync( p.surfaceView );
            shadowOf( Looper.getMainLooper() ).idleFor( Duration.ofMillis( 20 ) );
            Thread.sleep( 5 );
        }
    }

    /** A tap at renderer coordinates (x scaled by the aspect ratio). */
    void tap( float[] pos )
    {
        GlScreen.tap( p.touchHandler, p.surfaceView, 1f, new float[]{ pos[ 0 ] / r.aspectRatio, pos[ 1 ] } );
    }

    void tapPoint( int point )
    {
        tap( BoardLayout.pointCenter( r.boardOrientation, r.aspectRatio, point ) );
    }

    @Test
    public void openingRollStartsTheHigherDie() throws Exception
    {
        open( 1, 3, true );
        until( () -> e.phase == 2 );
        assertTrue( r.rightDie.visible );
        assertEquals( e.dice[ 1 ], r.rightDie.stackCount );
        tap( r.rollButton.position );
        boolean humanFirst = e.dice[ 0 ] > e.dice[ 1 ];
        until( () -> p.inputLocked && e.phase == ( humanFirst ? 5 : 4 ) );
        assertEquals( humanFirst, e.openingRoll );
        assertTrue( humanFirst ? !e.legalSources.isEmpty() : r.rollButton.visible );
    }
}
