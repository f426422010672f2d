/*
 * Plays a guest's Bluetooth match against a host in one process, both as BluetoothGameActivity
 * screens driven only by taps. start builds the pipes, the screens and their GL surfaces. until
 * advances the main looper and each GL thread in small steps until a condition holds. guestTap and
 * hostTap translate board positions into touches. openingRolls, hostOpens and guestBearsOff build
 * the positions the tests start from, overwriting the dice on both sides before each roll so
 * outcomes are fixed. Every test calls start first and, except the settings test, openingRolls
 * before any move; close tears down whatever is still active.
 */
package com.altelix.bbackgammon;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.opengl.GLSurfaceView;
import android.os.Looper;
import android.widget.TextView;

import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.time.Duration;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import app.coeffs.BoardLayout;
import app.coeffs.DiceSolver;
import app.dialogs.BluetoothConnection;
import app.graphics.Checker;
import app.zalnovio.ai.BoardRenderer;
import app.zalnovio.ai.HostBoardRenderer;
import app.zalnovio.ai.GameController;
import app.zalnovio.ai.GameSession;
import app.zalnovio.ai.GameView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The guest's match between two devices: a guest BluetoothGameActivity and the host's own
 * BluetoothGameActivity, joined by two BluetoothConnections over pipes, both played through touches.
 */
@RunWith( RobolectricTestRunner.class )
@Config( qualifiers = "w640dp-h360dp-land" )
public class GuestMatchTest
{
    /**
     * Controllers of the two screens; close destroys those still active.
     */
    ActivityController<BluetoothGameActivity> guest, host;
    /**
     * Kept so a test can check that it leaves ThisApp.connections when the host screen is
     * destroyed.
     */
    BluetoothConnection hostLink;
    /**
     * Shortcuts into the guest's controller, view and renderer and the host's session and
     * renderer, set by start and shared by every helper.
     */
    GameController c;
    GameView v;
    BoardRenderer g;
    GameSession s;
    HostBoardRenderer h;

    /** Both screens; with boards given (guest's checkers, host's), both engines and boards take them. */
    void start( int matchLength, int[] guestBoard, int[] hostBoard ) throws Exception
    {
        ThisApp app = (ThisApp) RuntimeEnvironment.getApplication();
        // commit writes the name before either screen is built; the settings test expects "Host"
        // in the guest's player names.
        app.getSharedPreferences( "sharedPreferences_name", 0 ).edit().putString( "sharedPreferences_name_username", "Host" ).commit();
        // Each pipe holds 64 KiB (1 << 16). guestOut feeds hostIn and hostOut feeds guestIn, so
        // each side reads what the other writes.
        PipedInputStream hostIn = new PipedInputStream( 1 << 16 ), guestIn = new PipedInputStream( 1 << 16 );
        PipedOutputStream guestOut = new PipedOutputStream( hostIn ), hostOut = new PipedOutputStream( guestIn );
        // The host's link goes into the list under the peer name "Guest"; the guest's link is the
        // single connection named "Host".
        app.connections.add( hostLink = new BluetoothConnection( hostIn, hostOut, "Guest" ) );
        app.connection = new BluetoothConnection( guestIn, guestOut, "Host" );
        // As the connection screen opens it on the device that joined.
        guest = Robolectric.buildActivity( BluetoothGameActivity.class, new Intent( app, BluetoothGameActivity.class ).putExtra( "isThisTheGroupOwner", false ) ).setup();
        c = guest.get().controller;
        v = c.ui;
        g = v.renderer;
        // A given position is set in the guest's rules before the host screen exists. The guest's
        // checkers go to opponentCounts here, while the host engine keeps them as ownCounts.
        // Clones keep the two engines from sharing arrays.
        if ( guestBoard != null )
        {
            c.rules.board.opponentCounts = guestBoard.clone();
            c.rules.board.ownCounts = hostBoard.clone();
        }
        host = Robolectric.buildActivity( BluetoothGameActivity.class, new Intent( app, BluetoothGameActivity.class )
                .putExtra( "isThisTheGroupOwner", true ).putExtra( "match_length", matchLength ).putExtra( "doubling_cube_used", true ) ).setup();
        s = host.get().session;
        h = s.view.renderer;
        // Surface callbacks run on each view's own GL thread, guest first.
        onGl( v.surfaceView, () -> GlScreen.show( g, v.surfaceView ) );
        onGl( s.view.surfaceView, () -> GlScreen.show( h, s.view.surfaceView ) );
        // The starting point for every test: the guest in drag mode and the host showing its
        // double sprite and awaiting input.
        until( () -> v.touchHandler.dragMode && h.doubleSprite.visible && s.view.awaitingInput );
        // The host board is replaced only after its screen has finished starting. Its view is then
        // reset, and the test waits until it is idle again.
        if ( guestBoard != null )
        {
            s.engine.board.ownCounts = guestBoard.clone();
            s.engine.board.opponentCounts = hostBoard.clone();
            // resetBoard's first array becomes the host's own checkers.
            s.view.resetBoard( hostBoard, guestBoard, s.playerNames, s.points, s.doublingEnabled, 1, 1 );
            s.view.setRolling( true, false );
            until( () -> h.doubleSprite.visible && s.view.awaitingInput && h.isIdle() );
        }
    }

    /**
     * The null checks cover a start that failed before building a screen; screens no longer active
     * are left alone.
     */
    @After
    public void close()
    {
        if ( guest != null && c.active ) guest.pause().stop().destroy();
        if ( host != null && s.active ) host.pause().stop().destroy();
    }

    /**
     * Because sync's latch is queued after the task, this returns only once the task has run.
     */
    static void onGl( GLSurfaceView view, Runnable task )
    {
        view.queueEvent( task );
        GlScreen.sync( view );
    }

    /** 10 ms of the main looper's clock, then a frame on each GL thread. */
    void until( BooleanSupplier condition )
    {
        // A 60 second wall-clock limit; the failure names the guest's state. A condition that
        // already holds returns at once.
        long end = System.currentTimeMillis() + 60000;
        while ( !condition.getAsBoolean() )
        {
            assertTrue( "timed out in state " + c.gameState, System.currentTimeMillis() < end );
            // Each pass runs 10 ms of due main-looper work, then draws one frame on each side
            // still active, waiting for it to finish. A destroyed side's GL thread is not used.
            shadowOf( Looper.getMainLooper() ).idleFor( Duration.ofMillis( 10 ) );
            if ( c.active ) onGl( v.surfaceView, () -> g.onDrawFrame( null ) );
            if ( s.active ) onGl( s.view.surfaceView, () -> h.onDrawFrame( null ) );
        }
    }

    /** Touches at renderer coordinates (x in -aspect..aspect, y in -1..1). */
    void guestTap( float[] pos )
    {
        // Dividing x and multiplying y by the aspect fits touch's mapping, which undoes the y
        // scaling. With aspect 2 and pos (1, 0.5), touch gets (0.5, 1.0) and presses at 0.75 of
        // the width and 0.25 of the height.
        GlScreen.tap( v.touchHandler, v.surfaceView, g.aspectRatio, new float[]{ pos[ 0 ] / g.aspectRatio, pos[ 1 ] * g.aspectRatio } );
    }

    void hostTap( float[] pos )
    {
        GlScreen.tap( s.view.touchHandler, s.view.surfaceView, h.aspect, new float[]{ pos[ 0 ] / h.aspect, pos[ 1 ] * h.aspect } );
    }

    boolean guestReady( int state )
    {
        // All four must hold before the next tap, so a touch is not sent while the guest is
        // animating or still has a move in flight.
        return c.gameState == state && v.inputEnabled && g.isIdle() && !c.movePending;
    }

    boolean hostReady()
    {
        return s.view.awaitingInput && h.isIdle() && !s.isMoving;
    }

    void guestMove( int from, int to )
    {
        // Taps the source point, waits for state 8, then taps the destination. The winnerAnimating
        // branch lets a move that ends the game return, since the guest may not reach state 7
        // again then.
        guestTap( BoardLayout.pointCenter( v.playerIndex, g.aspectRatio, from ) );
        until( () -> guestReady( 8 ) );
        guestTap( BoardLayout.pointCenter( v.playerIndex, g.aspectRatio, to ) );
        until( () -> g.isIdle() && ( g.winnerAnimating || guestReady( 7 ) ) );
    }

    void hostMove( int from, int to )
    {
        // After the source tap, the host must be ready in phase 6 before the destination tap.
        hostTap( BoardLayout.pointCenter( h.playerSide, h.aspect, from ) );
        until( () -> hostReady() && s.gamePhase == 6 );
        hostTap( BoardLayout.pointCenter( h.playerSide, h.aspect, to ) );
        until( this::hostReady );
    }

    /** The settings dialog closed and both opening rolls made, with the dice fixed on both sides. */
    void openingRolls( int guestDie, int hostDie ) throws Exception
    {
        // The tap at the centre closes the settings dialog.
        guestTap( new float[]{ 0, 0 } );
        until( () -> guestReady( 3 ) && g.doubleButton.visible );
        // Both sides get the same fixed dice, host's die first, as separate arrays. The host
        // engine's ownTurn is set to whether the guest's die is higher.
        s.dice = ( c.dice = new int[]{ hostDie, guestDie } ).clone();
        s.engine.board.ownTurn = guestDie > hostDie;
        guestTap( g.doubleButton.position );
        hostTap( h.doubleSprite.position );
        // For openingRolls(5, 3), 5 > 3, so the test waits for the guest in state 7 and the host
        // in phase 8. Otherwise it waits for the guest in state 10 with the host ready in phase 5.
        if ( guestDie > hostDie ) until( () -> guestReady( 7 ) && s.gamePhase == 8 );
        else until( () -> c.gameState == 10 && c.canAct && hostReady() && s.gamePhase == 5 );
    }

    /** The host opens (5-3) with 13/8 13/10 and rolls 6-1 for the guest, who may roll or double. */
    void hostOpens() throws Exception
    {
        // A 3-point match. The host's 5 beats the guest's 3, so the host plays 13/8 (the 5) and
        // 13/10 (the 3).
        start( 3, null, null );
        openingRolls( 3, 5 );
        hostMove( 13, 8 );
        hostMove( 13, 10 );
        until( () -> guestReady( 6 ) && g.doubleButton.visible );
        // Fixes the guest's next roll at 6-1 on both sides.
        s.dice = ( c.dice = new int[]{ 6, 1 } ).clone();
    }

    @Test
    public void theHostsSettingsShowOnTheGuestAndAreDismissed() throws Exception
    {
        start( 3, null, null );
        // Match length, cube and names come from the host's intent and arrive over the pipe before
        // the guest's first tap.
        assertTrue( g.dialogOpen );
        assertArrayEquals( new String[]{ "Host", "Guest" }, c.playerNames );
        assertEquals( 3, c.matchLength );
        assertEquals( 3, g.matchLength );
        assertTrue( c.cubeEnabled );
        guestTap( new float[]{ 0, 0 } );
        until( () -> !g.dialogOpen && c.gameState == 3 && g.doubleButton.visible );
        assertArrayEquals( s.dice, c.dice );
        assertFalse( v.touchHandler.dragMode );
        assertFalse( c.isHost );
    }

    @Test
    public void theOpeningRollsGiveTheFirstMoveToTheHigherDie() throws Exception
    {
        start( 3, null, null );
        openingRolls( 5, 3 );
        assertTrue( c.startsFirst );
        // The guest's 5 beats 3, so the guest moves first and point 13 is a legal source.
        assertTrue( c.legalPoints.contains( 13 ) );
        assertFalse( s.firstPlayerWon );
    }

    @Test
    public void aNewContextLoadsTheTexturesAgainAndTheBoardStays() throws Exception
    {
        start( 3, null, null );
        openingRolls( 5, 3 );
        Checker white = g.whitePieceTexture;
        BoardRenderer.BoardPiece resign = g.resignButton;
        // The names the lost context gave: none may be drawn with again.
        Arrays.fill( g.textureIds, -1 );
        onGl( v.surfaceView, () -> GlScreen.show( g, v.surfaceView ) );
        assertNotEquals( -1, g.textureIds[ g.boardTexture.textureSlot ] );
        assertNotEquals( -1, g.textureIds[ g.resignButton.texture.textureSlot ] );
        assertSame( white, g.whitePieceTexture );
        assertSame( resign, g.resignButton );
        guestMove( 13, 8 );
    }

    @Test
    public void theHostsMovesArrive() throws Exception
    {
        hostOpens();
        // From the start counts of 5 on 13 and 3 on 8, 13/8 13/10 leave 3 on 13, 4 on 8 and 1 on
        // 10, as seen in the guest's own counts for the host.
        assertEquals( 3, c.rules.board.ownCounts[ 13 ] );
        assertEquals( 1, c.rules.board.ownCounts[ 10 ] );
        assertEquals( 4, c.rules.board.ownCounts[ 8 ] );
    }

    @Test
    public void theGuestRollsMovesUndoesAndEndsTheTurn() throws Exception
    {
        hostOpens();
        // Rolls the 6-1 fixed by hostOpens.
        guestTap( g.doubleButton.position );
        until( () -> guestReady( 7 ) );
        guestMove( 13, 7 );
        until( () -> s.engine.board.ownCounts[ 7 ] == 1 );
        guestTap( g.undoButton.position );
        // Undo must take the checker back on both sides: the host engine's count on 7 returns to
        // 0, and the guest's 13 is back to 5.
        until( () -> guestReady( 7 ) && c.moveHistory.isEmpty() && s.engine.board.ownCounts[ 7 ] == 0 );
        assertEquals( 5, c.rules.board.opponentCounts[ 13 ] );
        guestMove( 13, 7 );
        // 13/7 then 8/7 uses the 6 and the 1, making point 7 with 2 checkers. The move is mirrored
        // in the host engine's ownCounts and the guest's opponentCounts.
        guestMove( 8, 7 );
        until( () -> c.gameState == 9 && s.gamePhase == 4 && hostReady() );
        assertEquals( 2, s.engine.board.ownCounts[ 7 ] );
        assertEquals( 2, c.rules.board.opponentCounts[ 7 ] );
    }

    @Test
    public void doublesBothWays() throws Exception
    {
        start( 3, null, null );
        openingRolls( 5, 3 );
        guestMove( 13, 8 );
        guestMove( 13, 10 );
        until( () -> c.gameState == 9 && s.gamePhase == 4 && hostReady() );
        // The host doubles and the guest takes.
        hostTap( h.doublingCubeSprite.position );
        until( () -> s.view.touchHandler.pointMode );
        hostTap( h.optionSprite1.position );
        until( () -> v.touchHandler.diceMode && g.isIdle() );
        assertEquals( 12, c.gameState );
        guestTap( g.acceptButton.position );
        until( () -> s.view.touchHandler.cubeMode );
        // Taking the host's double sets the guest's multiplier to 2.
        assertEquals( 2, c.multiplier );
        hostTap( new float[]{ 0, 0 } );
        until( () -> hostReady() && h.doubleSprite.visible && s.gamePhase == 4 );
        // Fixes the host's 6-1 roll on both sides before the host rolls.
        s.dice = ( c.dice = new int[]{ 6, 1 } ).clone();
        hostTap( h.doubleSprite.position );
        until( () -> hostReady() && s.gamePhase == 5 );
        hostMove( 13, 7 );
        hostMove( 8, 7 );
        until( () -> guestReady( 6 ) && g.doubleButton.visible );
        // The guest redoubles and the host passes: the guest wins the round at the old stake.
        guestTap( g.dragSprite.position );
        until( () -> v.touchHandler.pointMode );
        guestTap( g.acceptButton.position );
        until( () -> s.view.touchHandler.diceMode && hostReady() );
        hostTap( h.optionSprite2.position );
        until( () -> v.touchHandler.confirmMode );
        assertFalse( g.dialogAccepted );
        guestTap( new float[]{ 0, 0 } );
        until( () -> v.touchHandler.concedeMode );
        // Index 1 is the guest, since names are ordered host then guest. The host's pass gives the
        // guest the cube value 2.
        assertArrayEquals( new int[]{ 0, 2 }, c.scores );
    }

    @Test
    public void resignsBothWays() throws Exception
    {
        start( 3, null, null );
        openingRolls( 3, 5 );
        // The host offers a single game and the guest refuses.
        hostTap( h.resignSprite.position );
        until( () -> s.view.touchHandler.moveMode );
        hostTap( h.acceptButtonSprite.position );
        until( () -> v.touchHandler.drawMode && g.isIdle() );
        // The host's offer brings the guest to state 11.
        assertEquals( 11, c.gameState );
        // Put aside, the offer comes back from the button left in its place.
        guestTap( g.cancelButton.position );
        until( () -> g.rollButton.visible && !g.dialogOpen );
        guestTap( g.rollButton.position );
        until( () -> v.touchHandler.drawMode );
        // Reopening from the roll button shows the same offer again.
        assertEquals( 1, g.doubleAnswer[ 1 ] );
        guestTap( g.rejectButton.position );
        until( () -> s.view.touchHandler.rollMode );
        hostTap( new float[]{ 0, 0 } );
        until( () -> hostReady() && s.gamePhase == 5 );
        hostMove( 13, 8 );
        hostMove( 13, 10 );
        until( () -> guestReady( 6 ) );
        // The guest offers a gammon and the host accepts.
        guestTap( g.resignButton.position );
        until( () -> v.touchHandler.arrowMode );
        guestTap( BoardLayout.RIGHT_STACK_OFFSETS[ 2 ] );
        guestTap( g.gammonChoice.position );
        until( () -> s.view.touchHandler.resignMode && hostReady() );
        hostTap( h.optionSprite1.position );
        until( () -> v.touchHandler.resignMode );
        assertTrue( v.autoRoll );
        guestTap( new float[]{ 0, 0 } );
        until( () -> v.touchHandler.concedeMode );
        // The host, at index 0, gets 2 points for accepting a gammon offer with the cube at 1.
        assertArrayEquals( new int[]{ 2, 0 }, c.scores );
    }

    @Test
    public void aNameWiderThanTheDialogLineIsShownWhole() throws Exception
    {
        start( 3, null, null );
        openingRolls( 3, 5 );
        // The guest's copy of the host's name becomes 1000 characters before the offer arrives;
        // the dialog must still open.
        c.playerNames[ 0 ] = "Host".repeat( 250 );
        hostTap( h.resignSprite.position );
        until( () -> s.view.touchHandler.moveMode );
        hostTap( h.acceptButtonSprite.position );
        until( () -> v.touchHandler.drawMode && g.isIdle() );
        assertTrue( g.dialogOpen );
    }

    /** The guest (13 off, one on 5 and one on 3) opens with 5-3 and bears off; the host has one off. */
    void guestBearsOff( int matchLength ) throws Exception
    {
        // Slot 0 counts checkers borne off: the guest has 13 off plus 2 on the board, and the host
        // has 1 off plus 14 on 6, 15 each.
        int[] guestBoard = new int[ 26 ], hostBoard = new int[ 26 ];
        guestBoard[ 0 ] = 13;
        guestBoard[ 5 ] = guestBoard[ 3 ] = 1;
        hostBoard[ 0 ] = 1;
        hostBoard[ 6 ] = 14;
        start( matchLength, guestBoard, hostBoard );
        openingRolls( 5, 3 );
        // With 5-3, 5/0 bears off one checker. A single tap on point 3 takes the last one, with no
        // destination tap, and both sides reach the end of the game.
        guestMove( 5, 0 );
        guestTap( BoardLayout.pointCenter( v.playerIndex, g.aspectRatio, 3 ) );
        until( () -> v.touchHandler.concedeMode && s.view.touchHandler.offerMode );
    }

    @Test
    public void aGameEndsAndTheScoreCounts() throws Exception
    {
        guestBearsOff( 3 );
        // The host has a checker off, so the guest's win counts 1 at cube 1, the same on both
        // sides.
        assertArrayEquals( new int[]{ 0, 1 }, c.scores );
        assertArrayEquals( new int[]{ 0, 1 }, s.points );
        guestTap( new float[]{ 0, 0 } );
        hostTap( new float[]{ 0, 0 } );
        // After both screens are tapped past the end, a new game starts with nothing borne off and
        // the score kept.
        until( () -> guestReady( 3 ) && g.doubleButton.visible );
        assertEquals( 0, c.rules.board.opponentCounts[ 0 ] );
        assertArrayEquals( new int[]{ 0, 1 }, c.scores );
    }

    @Test
    public void theMatchEndsWithTheWinDialogAndARematch() throws Exception
    {
        // In a 1-point match the single point ends the match.
        guestBearsOff( 1 );
        guestTap( new float[]{ 0, 0 } );
        until( () -> ShadowAlertDialog.getLatestAlertDialog() != null );
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals( "You win!", ( (TextView) dialog.findViewById( R.id.titleTextView ) ).getText().toString() );
        assertEquals( "1   versus   0", ( (TextView) dialog.findViewById( R.id.pointsTextView ) ).getText().toString() );
        dialog.findViewById( R.id.OKButton ).performClick();
        hostTap( new float[]{ 0, 0 } );
        // After the guest confirms, the host's tap leads to a second dialog. Its OK starts a
        // rematch with the scores back at 0-0.
        until( () -> ShadowAlertDialog.getLatestAlertDialog() != dialog );
        ShadowAlertDialog.getLatestAlertDialog().findViewById( R.id.OKButton ).performClick();
        until( () -> guestReady( 3 ) && g.doubleButton.visible );
        assertArrayEquals( new int[]{ 0, 0 }, c.scores );
    }

    @Test
    public void theGuestLeavesAndTheCpuPlaysOnForIt() throws Exception
    {
        start( 3, null, null );
        openingRolls( 5, 3 );
        guest.pause().stop().destroy();
        // Destroying the guest screen clears ThisApp.connection.
        assertNull( ( (ThisApp) RuntimeEnvironment.getApplication() ).connection );
        until( () -> ShadowAlertDialog.getLatestAlertDialog() != null );
        ShadowAlertDialog.getLatestAlertDialog().findViewById( R.id.OKButton ).performClick();
        until( () -> s.gamePhase == 4 && h.doubleSprite.visible );
        // After the host confirms the dialog, the CPU plays the guest's seat under the guest's
        // name.
        assertEquals( "Guest(CPU)", s.playerNames[ 1 ] );
    }

    @Test
    public void theHostDropsOutAndTheCpuPlaysOn() throws Exception
    {
        start( 3, null, null );
        openingRolls( 3, 5 );
        // The host leaves its match screen: its link closes and leaves ThisApp.
        host.pause().stop().destroy();
        assertFalse( ( (ThisApp) RuntimeEnvironment.getApplication() ).connections.contains( hostLink ) );
        until( () -> ShadowAlertDialog.getLatestAlertDialog() != null );
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue( dialog.isShowing() );
        assertTrue( ( (TextView) dialog.findViewById( R.id.messageTextView ) ).getText().toString().contains( "Host disconnected!" ) );
        dialog.findViewById( R.id.OKButton ).performClick();
        // After the dialog, the guest plays on, takes the host role, and a CPU plays under the
        // host's name. The guest's board counts must differ from those of a newly built
        // DiceSolver.
        until( () -> guestReady( 6 ) && g.doubleButton.visible );
        assertTrue( c.isHost );
        assertEquals( "Host(CPU)", c.playerNames[ 0 ] );
        assertFalse( Arrays.equals( new DiceSolver().board.ownCounts, c.rules.board.ownCounts ) );
    }
}
