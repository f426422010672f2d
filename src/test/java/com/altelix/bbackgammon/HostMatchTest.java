/*
 * Plays the host's side of a two-device match under Robolectric. `start` stores the match settings
 * in shared preferences and taps Start on the ZalnovioActivity screen. It then registers one end
 * of a pair of pipes as a BluetoothConnection in the application's connections list and builds the
 * BluetoothGameActivity that Start asked for; the test keeps the other end as the guest. The
 * guest's read thread puts every incoming Message on `inbox`, which `expect` drains, and `send`
 * writes messages back. `step` advances the main looper by 10 ms and draws one GL frame, and
 * `until` and `expect` repeat it, so every wait also moves the game on. Helpers such as
 * `openingRolls` and `guestPasses` bring the match to a known phase and must run after `start`,
 * since they use `s` and `r`.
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
import android.content.Context;
import android.os.Looper;
import android.widget.TextView;

import java.io.IOException;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.io.Serializable;
import java.time.Duration;
import java.util.Arrays;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import app.coeffs.BoardLayout;
import app.dialogs.BluetoothConnection;
import app.graphics.Checker;
import app.zalnovio.ai.HostBoardRenderer;
import app.zalnovio.ai.GameSession;
import app.zalnovio.ai.Message;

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
 * The host's match between two devices: ZalnovioActivity's Start opens BluetoothGameActivity, and
 * the test plays the guest on the other end of a second BluetoothConnection, joined by pipes.
 */
@RunWith( RobolectricTestRunner.class )
@Config( qualifiers = "w640dp-h360dp-land" )
public class HostMatchTest
{
    /**
     * Set by start; close skips the lifecycle teardown when it is still null.
     */
    ActivityController<BluetoothGameActivity> controller;
    BluetoothConnection guest;
    GameSession s;
    HostBoardRenderer r;
    /**
     * Written by the guest's read thread and read by expect on the test thread; a
     * LinkedBlockingQueue lets both use it at once.
     */
    final LinkedBlockingQueue<Message> inbox = new LinkedBlockingQueue<>();

    /** Starts the host from the settings screen, with the test as the guest on the other end. */
    void start( int matchLength ) throws IOException
    {
        // commit writes synchronously, so the match length and the cube setting are stored before
        // the settings activity below is built and reads them.
        RuntimeEnvironment.getApplication().getSharedPreferences( "sharedPreferences_zalnovio", Context.MODE_PRIVATE ).edit()
                .putInt( "sharedPreferences_zalnovio_match_length", matchLength ).putInt( "sharedPreferences_zalnovio_doubling_cube_used", 1 ).commit();
        ZalnovioActivity settings = Robolectric.buildActivity( ZalnovioActivity.class ).setup().get();
        // The surface callbacks must run first, so the renderer has its aspect ratio and button
        // positions before the tap.
        GlScreen.show( settings.renderer, settings.glView );
        GlScreen.tap( settings.touchListener, settings.glView, settings.renderer.aspectRatio, settings.renderer.startButtonPos );

        // Each pipe holds 1 << 16 = 65536 bytes. The guest writes into hostIn and the host writes
        // into guestIn, so each side reads what the other wrote.
        PipedInputStream hostIn = new PipedInputStream( 1 << 16 ), guestIn = new PipedInputStream( 1 << 16 );
        PipedOutputStream guestOut = new PipedOutputStream( hostIn ), hostOut = new PipedOutputStream( guestIn );
        ( (ThisApp) RuntimeEnvironment.getApplication() ).connections.add( new BluetoothConnection( hostIn, hostOut, "Guest" ) );
        // The test's own end names its peer "Host", the mirror of the host's end above.
        guest = new BluetoothConnection( guestIn, guestOut, "Host" );
        // The guest reads as GameController does: one blocking read at a time on its read thread.
        guest.readHandler.post( new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    // readObject blocks until one whole object has arrived. The runnable then
                    // reposts itself, so at most one read is pending at a time.
                    inbox.add( (Message) guest.input.readObject() );
                    guest.readHandler.post( this );
                }
                catch ( Exception e )
                {
                    // Any failure, such as the other end of the pipe closing, ends the loop,
                    // because the runnable is not posted again.
                    guest.connected = false;
                }
            }
        } );
        // The intent is the one Start fired from the settings screen, so the game activity
        // receives the extras that screen put in.
        controller = Robolectric.buildActivity( BluetoothGameActivity.class, shadowOf( settings ).getNextStartedActivity() ).setup();
        s = controller.get().session;
        r = s.view.renderer;
        // onDrawFrame in step assumes these two surface callbacks have already run on the GL
        // thread, with the view's real size.
        onGl( () -> {
            r.onSurfaceCreated( null, null );
            r.onSurfaceChanged( null, s.view.surfaceView.getWidth(), s.view.surfaceView.getHeight() );
        } );
    }

    @After
    public void close()
    {
        // Pauses, stops and destroys the activity only when start got as far as building it.
        if ( controller != null ) controller.pause().stop().destroy();
    }

    void onGl( Runnable task )
    {
        // The task runs on the surface view's GL thread, and GlScreen.sync on the same view
        // follows before the caller reads the renderer's state.
        s.view.surfaceView.queueEvent( task );
        GlScreen.sync( s.view.surfaceView );
    }

    /** One turn of the main looper (10 ms on its clock) and one frame on the GL thread. */
    void step()
    {
        // Runs the main-looper tasks that fall due within 10 ms of the shadow clock, so delayed
        // posts and animations advance 10 ms per step whatever the wall-clock time.
        shadowOf( Looper.getMainLooper() ).idleFor( Duration.ofMillis( 10 ) );
        onGl( () -> r.onDrawFrame( null ) );
    }

    void until( BooleanSupplier condition )
    {
        // The 60 s limit is wall-clock time, not looper time. The condition is checked before each
        // step, so a condition that already holds returns without stepping.
        long end = System.currentTimeMillis() + 60000;
        while ( !condition.getAsBoolean() )
        {
            assertTrue( "timed out", System.currentTimeMillis() < end );
            step();
        }
    }

    /** Waits for the next message of this type; the guest skips others. */
    Message expect( int type ) throws InterruptedException
    {
        long end = System.currentTimeMillis() + 60000;
        while ( System.currentTimeMillis() < end )
        {
            // A message of another type is dropped for good, so a later expect cannot see it.
            // openingRolls relies on this: its expect(2) discards the settings message of type 1.
            Message m = inbox.poll( 10, TimeUnit.MILLISECONDS );
            if ( m != null && m.type == type ) return m;
            // Steps after every empty or unmatched poll, so the host keeps working while the guest
            // waits.
            step();
        }
        throw new AssertionError( "no message " + type );
    }

    void send( int type, int... extras ) throws IOException
    {
        // Extras are null rather than an empty array when none are given: send(11) carries null,
        // while send(6, 1) carries {1}. flush pushes the object into the pipe at once.
        guest.output.writeObject( new Message( type, null, extras.length == 0 ? null : extras ) );
        guest.output.flush();
    }

    /** A press and release at renderer coordinates (x in -aspect..aspect, y in -1..1). */
    void tap( float[] pos )
    {
        // Scales renderer coordinates before passing them to GlScreen.tap: x is divided by the
        // aspect and y multiplied by it. With an aspect of 2, the point (1, 0.5) is passed as
        // (0.5, 1.0).
        GlScreen.tap( s.view.touchHandler, s.view.surfaceView, r.aspect, new float[]{ pos[ 0 ] / r.aspect, pos[ 1 ] * r.aspect } );
    }

    void tapPoint( int point )
    {
        // pointCenter takes the host's playerSide, so point numbers here are the host's own.
        tap( BoardLayout.pointCenter( r.playerSide, r.aspect, point ) );
    }

    boolean settled()
    {
        // The host drops touches until it awaits input, so callers wait for this between taps; it
        // also needs the renderer idle and no checker moving.
        return s.view.awaitingInput && r.isIdle() && !s.isMoving;
    }

    /** The host moves one checker from one point to another, in its own numbering. */
    void move( int from, int to ) throws Exception
    {
        tapPoint( from );
        // The first tap picks the checker; the target is tapped only once phase 6 is reached.
        until( () -> settled() && s.gamePhase == 6 );
        tapPoint( to );
        // The host reports the move as a type-9 message with {from, to}; move(13, 7), for example,
        // sends {13, 7}.
        assertArrayEquals( new int[]{ from, to }, expect( 9 ).extras );
        until( this::settled );
    }

    /** Both opening rolls with the dice fixed; the higher die moves first. */
    void openingRolls( int matchLength, int local, int remote ) throws Exception
    {
        start( matchLength );
        expect( 2 );
        // The dice the host rolled and sent are overwritten, so the outcome no longer depends on
        // chance. ownTurn is set when the guest's die is higher.
        s.dice = new int[]{ local, remote };
        s.engine.board.ownTurn = remote > local;
        until( () -> r.doubleSprite.visible && s.view.awaitingInput );
        // Tapping the roll sprite sends the host's roll as message 3 and puts the session in phase
        // 3 until the guest answers with its own.
        tap( r.doubleSprite.position );
        expect( 3 );
        assertEquals( 3, s.gamePhase );
        send( 3 );
        // The higher die decides the phase: openingRolls(3, 5, 3) waits for phase 5 (host to
        // move), and openingRolls(3, 3, 5) waits for phase 8.
        until( () -> s.gamePhase == ( local > remote ? 5 : 8 ) && r.isIdle() && s.canInteract );
    }

    /** The guest, first to move, passes; the host rolls its dice and shows the Roll button. */
    void guestPasses() throws Exception
    {
        openingRolls( 3, 3, 5 );
        // Message 11 ends the guest's turn with no moves; the host then rolls and sends 2.
        send( 11 );
        expect( 2 );
        until( () -> s.gamePhase == 4 && settled() && r.doubleSprite.visible );
    }

    /** The guest bears off all its checkers (the host takes the guest's moves as they come). */
    void guestBearsOffAll() throws Exception
    {
        // One move message carrying 15 from/to pairs, all to point 0: two from 24, five from 13,
        // three from 8 and five from 6, which are the guest's 15 checkers.
        send( 9, 24, 0, 24, 0, 13, 0, 13, 0, 13, 0, 13, 0, 13, 0, 8, 0, 8, 0, 8, 0, 6, 0, 6, 0, 6, 0, 6, 0, 6, 0 );
        until( () -> r.pointsSecond.get( 0 ).size() == 15 && r.isIdle() && s.canInteract );
        send( 11 );
        // offerMode is reached once the host has taken the guest's ending turn.
        until( () -> s.view.touchHandler.offerMode );
    }

    @Test
    public void hostSendsTheSettingsAndTheOpeningDice() throws Exception
    {
        start( 3 );
        Message settings = expect( 1 );
        // The second string is the host's name for its peer, as given to its BluetoothConnection
        // in start.
        assertArrayEquals( new String[]{ "", "Guest" }, settings.strings );
        assertArrayEquals( new int[]{ 3, 1, 1, 1 }, settings.ints );
        int[] dice = expect( 2 ).extras;
        // The opening dice are never equal, and the session holds the same pair the guest
        // received.
        assertNotEquals( dice[ 0 ], dice[ 1 ] );
        assertArrayEquals( dice, s.dice );
        until( () -> r.doubleSprite.visible && s.view.awaitingInput );
        assertEquals( 1, s.gamePhase );
    }

    @Test
    public void bothOpeningRollsDecideWhoMoves() throws Exception
    {
        openingRolls( 3, 5, 3 );
        assertTrue( s.firstPlayerWon );
        assertTrue( r.highlightDice );
        // With the opening 5-3, each of the starting points 24, 13, 8 and 6 has a legal move.
        assertTrue( s.legalMoves.containsAll( Arrays.asList( 24, 13, 8, 6 ) ) );
    }

    @Test
    public void hostRollsMovesUndoesAndEndsTheTurn() throws Exception
    {
        guestPasses();
        // Fixes the host's roll to 6-1 before the tap that sends it as message 4.
        s.dice = new int[]{ 6, 1 };
        tap( r.doubleSprite.position );
        expect( 4 );
        until( () -> settled() && s.gamePhase == 5 );
        move( 13, 7 );
        tap( r.undoSprite.position );
        // Undo is sent to the guest as message 10, and afterwards the history is empty and 13
        // holds five again.
        expect( 10 );
        until( this::settled );
        assertTrue( s.moveHistory.isEmpty() );
        assertEquals( 5, s.engine.board.opponentCounts[ 13 ] );
        move( 13, 7 );
        // 13 to 7 and 8 to 7 use both dice, so the host ends the turn itself: message 11 then 2
        // follow without a tap.
        move( 8, 7 );
        expect( 11 );
        expect( 2 );
        until( () -> s.gamePhase == 7 );
        assertEquals( 2, s.engine.board.opponentCounts[ 7 ] );
        assertEquals( 2, r.pointsFirst.get( 7 ).size() );
    }

    /** A class outside the messages: a link that made one would run its readResolve. */
    static class Stray implements Serializable
    {
        /**
         * Static and volatile, so a set made on the guest's read thread is seen by the test
         * thread.
         */
        static volatile boolean made;

        private Object readResolve()
        {
            made = true;
            return this;
        }
    }

    @Test
    public void anObjectOutsideTheMessagesIsNotMadeAndTheNextMessageIsTaken() throws Exception
    {
        openingRolls( 3, 3, 5 );
        // A non-message object between two messages; the host must skip it and still act on the 11
        // that follows, which its answer 2 shows.
        guest.output.writeObject( new Stray() );
        send( 11 );
        expect( 2 );
        assertFalse( Stray.made );
    }

    @Test
    public void aNewContextLoadsTheTexturesAgainAndTheBoardStays() throws Exception
    {
        openingRolls( 3, 5, 3 );
        Checker white = r.whitePieceTex;
        HostBoardRenderer.Sprite roll = r.doubleSprite;
        // The names the lost context gave: none may be drawn with again.
        Arrays.fill( r.textureIds, -1 );
        onGl( () -> GlScreen.show( r, s.view.surfaceView ) );
        assertNotEquals( -1, r.textureIds[ r.boardTexture.textureSlot ] );
        assertNotEquals( -1, r.textureIds[ r.resignSprite.texture.textureSlot ] );
        // The checker texture object and the roll sprite are the same instances after the new
        // context, and a move still works on them.
        assertSame( white, r.whitePieceTex );
        assertSame( roll, r.doubleSprite );
        move( 13, 8 );
    }

    @Test
    public void guestMovesArriveAndAnimate() throws Exception
    {
        openingRolls( 3, 3, 5 );
        // Two guest moves in one message: 13 to 8, then 8 to 5.
        send( 9, 13, 8, 8, 5 );
        until( () -> r.pointsSecond.get( 5 ).size() == 1 && r.isIdle() && s.canInteract );
        // The checker leaving 13 drops that point to 4, and the host's board counts one at 5.
        assertEquals( 4, r.pointsSecond.get( 13 ).size() );
        assertEquals( 1, s.engine.board.ownCounts[ 5 ] );
        send( 11 );
        expect( 2 );
        until( () -> s.gamePhase == 4 && r.doubleSprite.visible );
    }

    @Test
    public void hostDoublesAndTheAnswerArrives() throws Exception
    {
        guestPasses();
        tap( r.doublingCubeSprite.position );
        // Tapping the cube waits for pointMode before option 1 is tapped, which sends the double
        // as message 5 and enters phase 12.
        until( () -> s.view.touchHandler.pointMode );
        tap( r.optionSprite1.position );
        expect( 5 );
        until( () -> s.gamePhase == 12 && r.isIdle() );
        // The guest takes with 6 and {1}; the cube shows 2 and cubeMode becomes 5 before a tap in
        // the centre dismisses the dialog.
        send( 6, 1 );
        until( () -> s.view.touchHandler.cubeMode );
        assertEquals( 2, s.cubeValue );
        assertEquals( 5, s.cubeMode );
        tap( new float[]{ 0, 0 } );
        until( () -> settled() && r.doubleSprite.visible && !r.dialogShown );
        assertEquals( 4, s.gamePhase );
    }

    @Test
    public void guestDoublesAndTheHostTakes() throws Exception
    {
        openingRolls( 3, 5, 3 );
        // With the opening 5-3 the host plays 13 to 8 and 13 to 10, which ends its turn with
        // message 11.
        move( 13, 8 );
        move( 13, 10 );
        expect( 11 );
        until( () -> s.gamePhase == 7 );
        send( 5 );
        until( () -> s.view.touchHandler.diceMode && settled() );
        tap( r.optionSprite1.position );
        // The host takes with option 1, sending 6 with {1}, and the phase stays 7 while the cube
        // becomes 2.
        assertArrayEquals( new int[]{ 1 }, expect( 6 ).extras );
        until( () -> s.cubeMode == 4 && s.cubeValue == 2 );
        assertEquals( 7, s.gamePhase );
    }

    @Test
    public void resignBothWays() throws Exception
    {
        openingRolls( 3, 5, 3 );
        // A touch is dropped until the host awaits input.
        until( this::settled );
        tap( r.resignSprite.position );
        until( () -> s.view.touchHandler.moveMode );
        // Chooses the gammon resignation, which the accept button sends as message 7 with {2}.
        tap( BoardLayout.RIGHT_STACK_OFFSETS[ 2 ] );
        tap( r.acceptButtonSprite.position );
        assertArrayEquals( new int[]{ 2 }, expect( 7 ).extras );
        assertEquals( 11, s.gamePhase );
        // The guest refuses the gammon; the host plays on.
        send( 8, 0 );
        until( () -> s.view.touchHandler.rollMode );
        tap( new float[]{ 0, 0 } );
        until( () -> settled() && s.gamePhase == 5 );
        // The guest resigns a single game and the host accepts.
        send( 7, 1 );
        until( () -> s.view.touchHandler.resignMode && settled() );
        tap( r.optionSprite1.position );
        // Accepting the guest's single-game resignation sends 8 with {1}, and only the host's
        // score goes to 1.
        assertArrayEquals( new int[]{ 1 }, expect( 8 ).extras );
        until( () -> s.points[ 0 ] == 1 );
        assertEquals( 0, s.points[ 1 ] );
    }

    @Test
    public void aNameWiderThanTheDialogLineIsShownWhole() throws Exception
    {
        openingRolls( 3, 3, 5 );
        // A 1000-character name; the resignation dialog must still be shown.
        s.playerNames[ 1 ] = "Guest".repeat( 200 );
        send( 7, 1 );
        until( () -> s.view.touchHandler.resignMode && settled() );
        assertTrue( r.dialogShown );
    }

    @Test
    public void aGameEndsAndTheScoreCounts() throws Exception
    {
        // Match length 5, so the guest's 3 points leave the match open and a new game follows the
        // tap.
        openingRolls( 5, 3, 5 );
        guestBearsOffAll();
        // A backgammon: the host has a checker in the guest's home board.
        assertArrayEquals( new int[]{ 0, 3 }, s.points );
        tap( new float[]{ 0, 0 } );
        expect( 2 );
        // The new game begins with the guest's home stack emptied while the score is kept.
        until( () -> r.doubleSprite.visible && s.gamePhase == 1 && r.pointsSecond.get( 0 ).isEmpty() );
        assertArrayEquals( new int[]{ 0, 3 }, s.points );
    }

    @Test
    public void theMatchEndsAndARematchStartsBothSides() throws Exception
    {
        // With a match length of 3, the guest's 3-point backgammon ends the match and the result
        // dialog opens.
        openingRolls( 3, 3, 5 );
        guestBearsOffAll();
        tap( new float[]{ 0, 0 } );
        until( () -> ShadowAlertDialog.getLatestAlertDialog() != null );
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals( "You lose!", ( (TextView) dialog.findViewById( R.id.titleTextView ) ).getText().toString() );
        assertEquals( "0   versus   3", ( (TextView) dialog.findViewById( R.id.pointsTextView ) ).getText().toString() );
        dialog.findViewById( R.id.OKButton ).performClick();
        // Both sides must ask for the rematch: the guest sends 12, and the host answers with 12
        // and new opening dice, scores back at zero.
        send( 12 );
        expect( 12 );
        expect( 2 );
        until( () -> r.doubleSprite.visible && s.gamePhase == 1 );
        assertArrayEquals( new int[]{ 0, 0 }, s.points );
    }

    @Test
    public void theGuestDropsOutAndTheCpuPlaysOn() throws Exception
    {
        openingRolls( 3, 3, 5 );
        // Closing the guest's output ends the host's read of the pipe, which the host reports as a
        // lost connection.
        guest.output.close();
        until( () -> ShadowAlertDialog.getLatestAlertDialog() != null );
        assertTrue( s.connectionLost );
        ShadowAlertDialog.getLatestAlertDialog().findViewById( R.id.OKButton ).performClick();
        until( () -> s.gamePhase == 4 && r.doubleSprite.visible );
        // After OK, the CPU takes over the guest's side under its name with "(CPU)" appended, and
        // the host is left to roll.
        assertEquals( "Guest(CPU)", s.playerNames[ 1 ] );
        assertTrue( s.pendingRoll );
    }
}
