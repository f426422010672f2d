/*
 * Runs one two-device match, as host or as guest, chosen by an intent extra when the activity is
 * created. The host builds a GameSession from the settings extras, and the guest builds a
 * GameController. Only one of the two fields is ever set. The lifecycle methods pause and resume
 * that object's surface and its gameActive flag. onDestroy stops its threads, closes its link and
 * removes the link from ThisApp.
 */
package com.altelix.bbackgammon;

import android.app.Activity;
import android.os.Bundle;

import app.zalnovio.ai.GameController;
import app.zalnovio.ai.GameSession;

/**
 * The match between two devices, started by ZalnovioActivity's Start with the settings as extras.
 * The open link to the other device is already in ThisApp when it opens.
 */
public class BluetoothGameActivity extends Activity
{
    // The host side's match.
    public GameSession session;
    // The guest side's match: it learns the settings from the host's first message.
    public GameController controller;

    @Override
    public void onCreate( Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );
        setContentView( R.layout.activity_game );

        // The extra defaults to false, so an intent without it opens the guest side.
        if ( getIntent().getBooleanExtra( "isThisTheGroupOwner", false ) )
        {
            // Missing extras fall back to a match length of 1, no doubling cube, and 1 for both
            // piece colour and board direction.
            session = new GameSession( this, getIntent().getIntExtra( "match_length", 1 ),
                    getIntent().getBooleanExtra( "doubling_cube_used", false ),
                    getIntent().getIntExtra( "color_for_pieces", 1 ),
                    getIntent().getIntExtra( "board_direction", 1 ) );
        }
        else
        {
            controller = new GameController( this );
        }
    }

    @Override
    public void onPause()
    {
        if ( session != null )
        {
            // Messages wait, and the disconnection poll stands still, while the screen is away.
            session.view.gameActive = false;
            // Pausing clears the flag before the surface pauses, and resuming brings the surface
            // back before the flag is set, so the flag is never true while the surface is paused.
            session.view.surfaceView.onPause();
        }
        if ( controller != null )
        {
            controller.ui.gameActive = false;
            controller.ui.surfaceView.onPause();
        }
        super.onPause();
    }

    @Override
    public void onResume()
    {
        super.onResume();
        if ( session != null )
        {
            session.view.surfaceView.onResume();
            session.view.gameActive = true;
        }
        if ( controller != null )
        {
            controller.ui.surfaceView.onResume();
            controller.ui.gameActive = true;
        }
    }

    @Override
    public void onDestroy()
    {
        // Stops the read loop and the match's own thread, and closes the link, which tells the
        // other device: the next match takes the link made for it.
        ThisApp app = (ThisApp) getApplicationContext();
        if ( session != null )
        {
            session.active = false;
            session.workerThread.quit();
            session.connection.close();
            // The host's link is held in ThisApp's list, so it is taken out there.
            app.connections.remove( session.connection );
        }
        if ( controller != null )
        {
            controller.active = false;
            controller.handlerThread.quit();
            controller.connection.close();
            // The guest's link is held in ThisApp's single field. It is cleared only while it
            // still holds this link, so a newer link stored by a later connect is kept.
            if ( app.connection == controller.connection )
            {
                app.connection = null;
            }
        }
        super.onDestroy();
    }
}
