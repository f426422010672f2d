/*
 * Robolectric tests of a full match against the CPU on a landscape screen. open builds
 * MatchActivity from the same extras the settings screen sends, then keeps the engine, presenter
 * and renderer in fields. saved writes event rows into the easy-level database before open, so the
 * engine restores that game instead of starting a new one. Input goes through tap, which converts
 * renderer coordinates to touch coordinates. Every wait goes through until, which keeps drawing
 * frames on the GL thread and running the main looper. The tests cover the opening roll, the order
 * of board changes, context loss, moves and undo, doubles and resignations from both sides,
 * scoring at game end, statistics at match end, and restoring a match that was left.
 */
package com.altelix.bbackgammon;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.view.MotionEvent;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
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
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The match against the CPU, opened as the settings screen opens it. Animations run on the real
 * clock, so each wait draws frames and runs the main looper's retries until its condition holds.
 */
@RunWith( RobolectricTestRunner.class )
@Config( qualifiers = "w640dp-h360dp-land" )
public class CpuMatchTest
{
    // Saved games (rows: player 1 CPU / 2 you, event type, values). Moves are from/to pairs in
    // each side's own numbering (24 the far end, 0 borne off); a side's last row hands the turn
    // over, a CPU row last leaves you to roll.
    static final int[][] CPU_STARTED = { { 2, 1, 1, 2 } };
    /**
     * Your first three rows bring the two back checkers from 24, the five from 13 and the three
     * from 8 into your home board, so all fifteen are home while the CPU has only moved its two
     * back checkers to 19.
     */
    static final int[][] YOU_AHEAD = { { 2, 7, 24, 6, 24, 6, 13, 5, 13, 5 }, { 2, 7, 13, 5, 13, 5, 13, 5, 8, 4 },
            { 2, 7, 8, 4, 8, 4 }, { 1, 7, 24, 19, 24, 19 } };
    /**
     * The CPU's rows clear its 24, 13, 8 and 6 points down to points 5 to 1, while you have only
     * moved to 19, leaving the CPU far ahead in the race with you to roll.
     */
    static final int[][] CPU_AHEAD = { { 2, 7, 24, 19, 24, 19 }, { 1, 7, 24, 5, 24, 5, 13, 4, 13, 4 },
            { 1, 7, 13, 4, 13, 3, 13, 3, 8, 2 }, { 1, 7, 8, 2, 8, 2, 6, 1, 6, 1 }, { 1, 7, 6, 1, 6, 1, 6, 1 } };
    // Your last three checkers on point 1; none of the CPU's off, none left in your home board.
    static final int[][] THREE_LEFT = { { 2, 7, 24, 0, 24, 0, 13, 0, 13, 0 }, { 2, 7, 13, 0, 13, 0, 13, 0, 8, 0 },
            { 2, 7, 8, 0, 8, 0, 6, 0, 6, 0 }, { 2, 7, 6, 1, 6, 1, 6, 1 }, { 1, 7, 24, 18, 24, 18 } };

    /**
     * open reassigns all four fields, so a test that opens twice works on the second match
     * afterwards.
     */
    ActivityController<MatchActivity> controller;
    GameEngine e;
    GamePresenter p;
    BoardRenderer r;

    void open( int level, int length, boolean doubling )
    {
        // These are the keys MatchActivity reads, and side and direction are both 1.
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
    static void saved( int[][]... games )
    {
        EasyGameStateDatabase db = new EasyGameStateDatabase( RuntimeEnvironment.getApplication() );
        // Clearing first keeps rows from an earlier call or test out of the game being restored.
        db.clearMoves();
        for ( int[][] rows : games )
            for ( int[] row : rows )
                db.saveMove( row[ 0 ], row[ 1 ], Arrays.copyOfRange( row, 2, row.length ) );
    }

    /** The values of the CPU's last saved event of a type: dice, or a count and the move pairs. */
    static int[] lastCpuRow( int type )
    {
        Cursor c = new EasyGameStateDatabase( RuntimeEnvironment.getApplication() ).getReadableDatabase().rawQuery(
                "SELECT * FROM ZalnovioMovesTableEasy WHERE PlayerNumberToMove = 1 AND MoveType = ? ORDER BY _id DESC", new String[]{ "" + type } );
        c.moveToFirst();
        int[] values = new int[ 9 ];
        // The first three columns of the row are skipped and the next nine read as values.
        for ( int i = 0; i < 9; i++ )
            values[ i ] = c.getInt( 3 + i );
        c.close();
        return values;
    }

    /** Rolls the given dice at your roll button and waits for your checkers to light up. */
    void roll( int die0, int die1 ) throws InterruptedException
    {
        until( () -> e.phase == 4 && p.inputEnabled );
        // The dice are overwritten just before the tap, and the test relies on the roll keeping
        // these values.
        e.dice = new int[]{ die0, die1 };
        tap( r.rollButton.position );
        until( () -> e.phase == 5 && p.inputEnabled );
    }

    /** Picks a lit point, then a target; waits for the move and what follows it. */
    void move( int from, int to ) throws InterruptedException
    {
        tapPoint( from );
        until( () -> e.phase == 6 && p.inputEnabled );
        // The target must be legal before it is tapped, so an illegal target fails here and not as
        // a timeout.
        assertTrue( e.legalTargets.contains( to ) );
        tapPoint( to );
        until( () -> p.inputEnabled );
    }

    void until( BooleanSupplier condition ) throws InterruptedException
    {
        // Each wait is allowed 60 seconds of real time.
        long end = System.currentTimeMillis() + 60000;
        while ( !condition.getAsBoolean() )
        {
            assertTrue( "timed out", System.currentTimeMillis() < end );
            // Drawing one frame on the GL thread lets the animations, which run on the real clock,
            // move forward.
            p.surfaceView.queueEvent( () -> r.onDrawFrame( null ) );
            GlScreen.sync( p.surfaceView );
            // idleFor moves the main looper's clock on by 20 ms and runs what falls due, including
            // the presenter's retries. The short sleep then lets real time pass for the
            // animations.
            shadowOf( Looper.getMainLooper() ).idleFor( Duration.ofMillis( 20 ) );
            Thread.sleep( 5 );
        }
    }

    /** A tap at renderer coordinates (x scaled by the aspect ratio). */
    void tap( float[] pos )
    {
        // The aspect ratio is divided out here and 1 is passed in its place: with a ratio of 1.78,
        // a renderer x of 1.0 becomes 0.5625.
        GlScreen.tap( p.touchHandler, p.surfaceView, 1f, new float[]{ pos[ 0 ] / r.aspectRatio, pos[ 1 ] } );
    }

    void tapPoint( int point )
    {
        tap( BoardLayout.pointCenter( r.boardOrientation, r.aspectRatio, point ) );
    }

    /** Bears off from point 1 with each die in turn (a tap there moves at once). */
    void bearOff( int times ) throws InterruptedException
    {
        for ( int i = 0; i < times; i++ )
        {
            tapPoint( 1 );
            until( () -> p.inputEnabled );
        }
    }

    @Test
    public void openingRollStartsTheHigherDie() throws Exception
    {
        open( 1, 3, true );
        // The wait lasts until the opening dice show, with the CPU's die on the right.
        until( () -> e.phase == 2 );
        assertTrue( r.rightDie.visible );
        assertEquals( e.dice[ 1 ], r.rightDie.stackCount );
        tap( r.rollButton.position );
        // Whoever has the higher die moves first: with dice {5, 3} you start, at phase 5 with
        // checkers lit; otherwise the CPU moves and you reach phase 4 with the roll button
        // showing.
        boolean humanFirst = e.dice[ 0 ] > e.dice[ 1 ];
        until( () -> p.inputEnabled && e.phase == ( humanFirst ? 5 : 4 ) );
        assertEquals( humanFirst, e.openingRoll );
        assertTrue( humanFirst ? !e.legalSources.isEmpty() : r.rollButton.visible );
    }

    @Test
    public void boardChangesRunInTheOrderAsked() throws Exception
    {
        open( 1, 3, true );
        until( () -> e.phase == 2 );
        // The old sprite is kept so that the wait below can detect its replacement.
        BoardRenderer.Sprite die = r.rightDie;
        // A new game asked while the board is not ready; the CPU's die asked once it is.
        p.surfaceView.queueEvent( () -> r.surfaceReady = false );
        // Between the two queued flag changes, the new game is asked for while the surface is
        // marked not ready, and the CPU's die is asked for once it is ready again. The new sprite
        // must come from the die request, made after the game request.
        p.setupGame( e.board.board.opponentCounts, e.board.board.ownCounts, e.playerNames, e.scores, true, 1, 1 );
        p.surfaceView.queueEvent( () -> r.surfaceReady = true );
        p.startDieRoll( false, 5 );
        until( () -> r.rightDie != die );
        // The die is either still rolling or already showing 5.
        assertTrue( r.rightRolling || r.rightDie.visible && r.rightDie.stackCount == 5 );
    }

    @Test
    public void aNewContextLoadsTheTexturesAgainAndTheBoardStays() throws Exception
    {
        saved( CPU_STARTED );
        open( 1, 3, true );
        roll( 6, 1 );
        BoardRenderer.Sprite undo = r.undoButton;
        // The names the lost context gave: none may be drawn with again.
        Arrays.fill( r.textureIds, -1 );
        p.surfaceView.queueEvent( () -> GlScreen.show( r, p.surfaceView ) );
        GlScreen.sync( p.surfaceView );
        // Both the board texture and the undo button texture have real names again after the
        // surface callbacks run a second time.
        assertNotEquals( -1, r.textureIds[ r.boardTexture.textureSlot ] );
        assertNotEquals( -1, r.textureIds[ r.undoButton.texture.textureSlot ] );
        // The sprite object is the same, so the renderer kept its board, and the move that follows
        // proves the game can still be played.
        assertSame( undo, r.undoButton );
        move( 13, 7 );
    }

    @Test
    public void playerRollsPicksAndMovesThenTheCpuMovesLegally() throws Exception
    {
        saved( CPU_STARTED );
        open( 1, 3, true );
        roll( 6, 1 );
        assertTrue( e.legalSources.contains( 13 ) );
        // With 6-1, 13 to 7 uses the 6, and the phase stays at 5 because the 1 is still left for 8
        // to 7.
        move( 13, 7 );
        assertEquals( 5, e.phase );
        move( 8, 7 );
        // All dice used: the end-of-turn bar runs, then the CPU rolls and moves.
        assertTrue( r.spinnerActive );
        until( () -> e.phase == 4 && p.inputEnabled );
        // Your counts show two checkers on 7 and four left on 13.
        assertEquals( 2, e.board.board.opponentCounts[ 7 ] );
        assertEquals( 4, e.board.board.opponentCounts[ 13 ] );
        int[] dice = lastCpuRow( 2 );
        int[] moves = lastCpuRow( 7 );
        // A double gives four dice to account for. The count in the move row must be twice that
        // many, and each from-to difference must remove one unused die. For example, dice 3 and 5
        // with the move 13 to 10 removes the 3.
        List<Integer> left = new ArrayList<>( dice[ 0 ] == dice[ 1 ] ? List.of( dice[ 0 ], dice[ 0 ], dice[ 0 ], dice[ 0 ] ) : List.of( dice[ 0 ], dice[ 1 ] ) );
        assertEquals( left.size() * 2, moves[ 0 ] );
        for ( int i = 0; i < left.size(); i++ )
            assertTrue( left.remove( Integer.valueOf( moves[ 1 + 2 * i ] - moves[ 2 + 2 * i ] ) ) );
    }

    @Test
    public void undoTakesBackThePlayersSteps() throws Exception
    {
        saved( CPU_STARTED );
        open( 1, 3, true );
        roll( 6, 1 );
        move( 13, 7 );
        move( 8, 7 );
        // During the end-of-turn bar undo acts on the press.
        GlScreen.touch( p.touchHandler, p.surfaceView, 1f, new float[]{ r.undoButton.position[ 0 ] / r.aspectRatio, r.undoButton.position[ 1 ] }, MotionEvent.ACTION_DOWN );
        // The press undoes the last step, 8 to 7, so 8 is back to three checkers and the spinner
        // stops.
        until( () -> e.phase == 5 && p.inputEnabled && !e.inputLock );
        assertFalse( r.spinnerActive );
        assertEquals( 3, e.board.board.opponentCounts[ 8 ] );
        tap( r.undoButton.position );
        until( () -> e.moveHistory.isEmpty() && p.inputEnabled && !e.inputLock );
        // The second undo brings back the 13 to 7 step: 13 holds five again, and the renderer has
        // five sprites there.
        assertEquals( 5, e.board.board.opponentCounts[ 13 ] );
        assertEquals( 0, e.board.board.opponentCounts[ 7 ] );
        assertEquals( 5, r.upperPoints.get( 13 ).size() );
        assertTrue( e.legalSources.contains( 13 ) );
    }

    @Test
    public void playerDoublesAndTheCpuTakesOrPasses() throws Exception
    {
        // In contact the CPU takes: the cube goes to its side at twice the stake.
        saved( CPU_STARTED );
        open( 1, 3, true );
        until( () -> e.phase == 4 && p.inputEnabled );
        tap( r.doublingCube.position );
        assertTrue( p.dialogs.doubleConfirmOpen );
        // The left choice confirms the double. The CPU takes here, so the stake goes to 2, and a
        // tap at the centre closes the result.
        tap( r.leftChoiceButton.position );
        until( () -> p.dialogs.doubleResultOpen );
        assertTrue( r.doubleAccepted );
        assertEquals( 2, e.currentStake );
        tap( new float[]{ 0f, 0f } );
        assertTrue( r.rollButton.visible && p.inputEnabled );

        // Far behind in a race it passes, and you win the game at the stake.
        saved( YOU_AHEAD );
        // Opening again restores YOU_AHEAD, because saved has just replaced the rows.
        open( 1, 3, true );
        until( () -> e.phase == 4 && p.inputEnabled );
        tap( r.doublingCube.position );
        tap( r.leftChoiceButton.position );
        until( () -> p.dialogs.doubleResultOpen );
        assertFalse( r.doubleAccepted );
        tap( new float[]{ 0f, 0f } );
        until( () -> p.dialogs.roundResultOpen );
        // The CPU passes, so you score the 1-point stake, in the first slot of scores.
        assertArrayEquals( new int[]{ 1, 0 }, e.scores );
    }

    @Test
    public void cpuDoublesAndThePlayerTakesOrPasses() throws Exception
    {
        // Far ahead in a race the CPU doubles at the start of its turn: you take, then you pass.
        for ( boolean take : new boolean[]{ true, false } )
        {
            // Each pass of the loop reseeds the rows and opens a new match. Your move from 19 ends
            // your turn, and the CPU doubles at the start of its own.
            saved( CPU_AHEAD );
            open( 1, 3, true );
            roll( 1, 1 );
            move( 19, 15 );
            until( () -> p.dialogs.doubleOfferOpen );
            tap( take ? r.leftChoiceButton.position : r.rightChoiceButton.position );
            until( () -> take ? e.cubeValue == 4 : p.dialogs.roundResultOpen );
            // After a take, the stake is 2 and no one has scored; after a pass, the CPU scores 1
            // at stake 1.
            assertEquals( take ? 2 : 1, e.currentStake );
            assertArrayEquals( new int[]{ 0, take ? 0 : 1 }, e.scores );
        }
    }

    @Test
    public void playerResignsAndTheCpuAcceptsOrRefuses() throws Exception
    {
        // A gammon offered early is more than the CPU expects: it accepts and scores 2.
        saved( CPU_STARTED );
        open( 1, 3, true );
        until( () -> e.phase == 4 && p.inputEnabled );
        tap( r.resignButton.position );
        // The third resign option is chosen before yes, and the CPU takes 2 points for it.
        tap( BoardLayout.RIGHT_STACK_OFFSETS[ 2 ] );
        tap( r.yesButton.position );
        until( () -> p.dialogs.resignResultOpen );
        tap( new float[]{ 0f, 0f } );
        until( () -> p.dialogs.roundResultOpen );
        assertArrayEquals( new int[]{ 0, 2 }, e.scores );

        // Far behind in a race a single game is too little: it refuses, and you roll on.
        saved( CPU_AHEAD );
        open( 1, 3, true );
        until( () -> e.phase == 4 && p.inputEnabled );
        tap( r.resignButton.position );
        tap( r.yesButton.position );
        until( () -> p.dialogs.resignResultOpen );
        // The refusal leaves the scores at zero, and play goes on with your roll.
        assertFalse( p.resignAccepted );
        tap( new float[]{ 0f, 0f } );
        until( () -> p.inputEnabled && r.rollButton.visible && e.phase == 4 );
        assertArrayEquals( new int[]{ 0, 0 }, e.scores );
    }

    @Test
    public void cpuResignsAndThePlayerAccepts() throws Exception
    {
        // Two checkers off, one left: the CPU, with none off, offers a gammon.
        saved( THREE_LEFT );
        open( 1, 3, true );
        roll( 2, 1 );
        bearOff( 2 );
        until( () -> p.dialogs.resignOfferOpen );
        // The offer made is worth 2.
        assertEquals( 2, e.pendingCount );
        tap( r.leftChoiceButton.position );
        until( () -> p.dialogs.roundResultOpen );
        assertArrayEquals( new int[]{ 2, 0 }, e.scores );
    }

    @Test
    public void gameEndsWithPointsByCubeAndGammonAndTheNextGameStarts() throws Exception
    {
        // The CPU holds your double at 2; none of its checkers is off.
        saved( THREE_LEFT, new int[][]{ { 2, 3 }, { 1, 4, 1 } } );
        open( 1, 7, true );
        roll( 1, 1 );
        bearOff( 3 );
        until( () -> p.dialogs.roundResultOpen );
        // You bear off the last three with the CPU holding none off: a gammon worth 2, doubled by
        // the cube at 2, scores 4.
        assertArrayEquals( new int[]{ 4, 0 }, e.scores );
        tap( new float[]{ 0f, 0f } );
        until( () -> e.phase == 2 );
        // The next game starts back at stake 1, with your fifteen checkers on their starting
        // points and the renderer rebuilt to match.
        assertEquals( 1, e.currentStake );
        assertEquals( 15, e.board.board.ownCounts[ 24 ] + e.board.board.ownCounts[ 13 ] + e.board.board.ownCounts[ 8 ] + e.board.board.ownCounts[ 6 ] );
        assertEquals( 2, r.upperPoints.get( 24 ).size() );
    }

    @Test
    public void matchEndRecordsTheResultInTheStatistics() throws Exception
    {
        saved( THREE_LEFT );
        // A match length of 1 with no cube means the single game ends the match.
        open( 1, 1, false );
        roll( 1, 1 );
        bearOff( 3 );
        until( () -> p.dialogs.roundResultOpen );
        tap( new float[]{ 0f, 0f } );
        until( () -> ShadowAlertDialog.getLatestAlertDialog() != null );
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals( "You win!", ( (TextView) dialog.findViewById( R.id.titleTextView ) ).getText().toString() );
        assertEquals( "100%", ( (TextView) dialog.findViewById( R.id.winRateNumberTextView ) ).getText().toString() );
        // The finished match leaves no saved moves behind, so the next match starts fresh.
        assertFalse( new EasyGameStateDatabase( RuntimeEnvironment.getApplication() ).hasMoves() );
        dialog.findViewById( R.id.cancelButton ).performClick();
        shadowOf( Looper.getMainLooper() ).idle();
        assertTrue( controller.get().isFinishing() );

        // A new statistics screen reads the recorded result: one win, no losses, one game.
        GameActivity stats = Robolectric.buildActivity( GameActivity.class ).setup().get();
        // The Easy row: wins, losses, games.
        assertEquals( 1, stats.renderer.wins[ 0 ] );
        assertEquals( 0, stats.renderer.wins[ 1 ] );
        assertEquals( 1, stats.renderer.wins[ 2 ] );
    }

    @Test
    public void leavingMidMatchRestoresTheGame() throws Exception
    {
        open( 1, 3, true );
        until( () -> e.phase == 2 );
        tap( r.rollButton.position );
        // After the opening roll, either you are picking a move or the CPU has moved and you are
        // to roll.
        until( () -> p.inputEnabled && ( e.phase == 5 || e.phase == 4 ) );
        int phase = e.phase;
        int[] dice = e.dice.clone();
        int[] you = e.board.board.opponentCounts.clone();
        int[] cpu = e.board.board.ownCounts.clone();
        // The activity is destroyed outright, so only the saved rows can bring the game back.
        controller.pause().stop().destroy();

        open( 1, 3, true );
        until( () -> p.inputEnabled && e.phase == phase );
        assertArrayEquals( you, e.board.board.opponentCounts );
        assertArrayEquals( cpu, e.board.board.ownCounts );
        // The dice are compared only when you were mid-move; at phase 4 they have not been rolled
        // yet.
        if ( phase == 5 )
            assertArrayEquals( dice, e.dice );
        // The renderer rebuilds its stacks from the restored counts.
        assertEquals( you[ 13 ], r.upperPoints.get( 13 ).size() );
    }
}
