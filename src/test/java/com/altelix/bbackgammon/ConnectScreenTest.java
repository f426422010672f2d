/*
 * Robolectric tests of ConnectActivity, the screen where a player names themselves and then
 * searches for, hosts or joins a two-device match. Each test first grants every Bluetooth and
 * location permission and then opens a fresh activity through the controller. The helpers wrap
 * what the tests repeat: next takes the activity a screen started, waitFor polls while running the
 * main looper so that background Bluetooth work can post back, and ok confirms the latest dialog.
 * The host test also drives the settings screen and the Bluetooth game screen far enough to read
 * the first message the game sends.
 */
package com.altelix.bbackgammon;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.Settings;
import android.widget.ListView;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.PipedInputStream;
import java.util.function.BooleanSupplier;

import app.zalnovio.ai.Message;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowDialog;

/** The connection screen, the second start: name, search, the two dialogs. */
@RunWith( RobolectricTestRunner.class )
public class ConnectScreenTest
{
    /**
     * The controller is kept so that a test can pause, resume or destroy the activity that open
     * returned, and reopen a fresh one.
     */
    ActivityController<ConnectActivity> controller;

    @Before
    public void grant()
    {
        // Both permission sets are granted, the newer Bluetooth trio and fine location, so either
        // branch of the API-level check finds everything granted.
        shadowOf( RuntimeEnvironment.getApplication() ).grantPermissions( Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_ADVERTISE, Manifest.permission.ACCESS_FINE_LOCATION );
    }

    ConnectActivity open()
    {
        // setup takes the activity through create, start and resume, so a test begins on a visible
        // screen.
        controller = Robolectric.buildActivity( ConnectActivity.class ).setup();
        return controller.get();
    }

    static Intent next( ConnectActivity a )
    {
        // Each call removes the intent it returns, so calling it once discards an earlier start
        // and the next call sees only what the following step starts.
        return shadowOf( a ).getNextStartedActivity();
    }

    static void waitFor( BooleanSupplier condition ) throws InterruptedException
    {
        // The loop polls up to 3000 times, 10 ms apart, for about 30 seconds, and idles the main
        // looper each time so that callbacks posted from worker threads run.
        for ( int i = 0; i < 3000 && !condition.getAsBoolean(); i++ )
        {
            Thread.sleep( 10 );
            shadowOf( Looper.getMainLooper() ).idle();
        }
        // The final assert turns a timeout into a test failure instead of silently moving on.
        assertTrue( condition.getAsBoolean() );
    }

    static void ok()
    {
        ShadowDialog.getLatestDialog().findViewById( R.id.OKButton ).performClick();
        // The idle lets the click handler's posted work finish before the test checks its effects.
        shadowOf( Looper.getMainLooper() ).idle();
    }

    @Test
    public void itsLauncherEntryIsToldFromTheMatchAgainstTheCpu() throws Exception
    {
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        CharSequence label = pm.getActivityInfo( new ComponentName( RuntimeEnvironment.getApplication(), ConnectActivity.class ), 0 ).loadLabel( pm );
        // The two activities must carry different labels in the launcher.
        assertNotEquals( pm.getActivityInfo( new ComponentName( RuntimeEnvironment.getApplication(), GameActivity2.class ), 0 ).loadLabel( pm ), label );
    }

    @Test
    public void nameTypedIsKept()
    {
        open().nameEditText.setText( "Anna" );
        // The activity is fully destroyed and a new one is built with no saved instance state, so
        // the name can only come back from storage that outlives it.
        controller.pause().stop().destroy();
        assertEquals( "Anna", open().nameEditText.getText().toString() );
    }

    @Test
    public void searchWithLocationOffAsksForLocationThenSearches()
    {
        ConnectActivity a = open();
        shadowOf( a.screen.locationController.locationManager ).setLocationEnabled( false );
        a.screen.searchButton.performClick();
        Dialog first = ShadowDialog.getLatestDialog();
        assertTrue( first.isShowing() );
        // With location off, the search shows a dialog instead of starting discovery.
        assertFalse( a.screen.locationController.bluetoothAdapter.isDiscovering() );

        next( a );
        ok();
        // OK sends the player to the system location settings, and the screen records that the
        // dialog was closed.
        assertEquals( Settings.ACTION_LOCATION_SOURCE_SETTINGS, next( a ).getAction() );
        assertTrue( a.screen.dialogClosed );

        // Back from the settings with location still off: the dialog again.
        controller.pause().resume();
        // A new dialog object is shown on resume, not the first one shown again.
        assertNotSame( first, ShadowDialog.getLatestDialog() );
        assertTrue( ShadowDialog.getLatestDialog().isShowing() );

        // Location switched on meanwhile: OK searches, the Search control greyed.
        shadowOf( a.screen.locationController.locationManager ).setLocationEnabled( true );
        ok();
        assertTrue( a.screen.locationController.bluetoothAdapter.isDiscovering() );
        // While discovery runs, the Search control is drawn at 0.4 alpha.
        assertEquals( 0.4f, a.screen.searchButton.getAlpha(), 0f );
    }

    @Test
    public void devicesFoundAreListed()
    {
        ConnectActivity a = open();
        shadowOf( a.screen.locationController.locationManager ).setLocationEnabled( true );
        a.screen.searchButton.performClick();
        assertTrue( a.screen.locationController.bluetoothAdapter.isDiscovering() );

        BluetoothDevice device = ShadowBluetoothDevice.newInstance( "00:11:22:33:44:55" );
        shadowOf( device ).setName( "Tablet" );
        Intent found = new Intent( BluetoothDevice.ACTION_FOUND ).putExtra( BluetoothDevice.EXTRA_DEVICE, device );
        // The same device is announced twice; the list still ends with one entry, so duplicates
        // are dropped.
        a.sendBroadcast( found );
        a.sendBroadcast( found );
        a.sendBroadcast( new Intent( BluetoothAdapter.ACTION_DISCOVERY_FINISHED ) );
        shadowOf( Looper.getMainLooper() ).idle();

        ListView list = a.findViewById( R.id.deviceListView );
        assertEquals( 1, list.getAdapter().getCount() );
        assertEquals( "Tablet", list.getAdapter().getItem( 0 ) );
        // The discovery-finished broadcast restores full alpha.
        assertEquals( 1f, a.screen.searchButton.getAlpha(), 0f );
    }

    @Test
    public void leavingWithBluetoothTurnedOnOffersToTurnItOff()
    {
        // With Bluetooth off at open, the screen asks to enable it. The enable at 561 stands in
        // for the player agreeing, and that is what makes leaving offer to switch it off again.
        shadowOf( BluetoothAdapter.getDefaultAdapter() ).setEnabled( false );
        ConnectActivity a = open();
        assertEquals( BluetoothAdapter.ACTION_REQUEST_ENABLE, next( a ).getAction() );
        BluetoothAdapter adapter = a.screen.locationController.bluetoothAdapter;
        adapter.enable();

        a.onBackPressed();
        // The first back press only shows the dialog. OK turns Bluetooth off, and only the second
        // back press finishes the activity.
        assertFalse( a.isFinishing() );
        ok();
        assertFalse( adapter.isEnabled() );
        a.onBackPressed();
        assertTrue( a.isFinishing() );
    }

    @Test
    public void leavingWithBluetoothOnFromBeforeDoesNotAsk()
    {
        shadowOf( BluetoothAdapter.getDefaultAdapter() ).setEnabled( true );
        ConnectActivity a = open();
        a.onBackPressed();
        assertTrue( a.isFinishing() );
        // Bluetooth that was already on when the screen opened is left on, and leaving finishes at
        // once.
        assertTrue( a.screen.locationController.bluetoothAdapter.isEnabled() );
    }

    @Test
    public void hostWaitsThenAConnectingDeviceLeadsToTheHostSettingsAndAHostMatch() throws Exception
    {
        ConnectActivity a = open();
        a.nameEditText.setText( "Anna" );
        next( a );
        a.findViewById( R.id.hostButton ).performClick();
        // Host is disabled while it listens, and a discoverable request is started; the server
        // socket is set from a worker thread, hence the wait.
        assertFalse( a.findViewById( R.id.hostButton ).isEnabled() );
        assertEquals( BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE, next( a ).getAction() );
        waitFor( () -> a.serverSocket != null );

        controller.pause();
        // The match's first message to the other device carries the name typed here and the other's.
        assertArrayEquals( new String[]{ "Anna", "Phone" }, hostedMatchFirstMessage( a, "66:55:44:33:22:11", "Phone" ).strings );

        // Back here, Host again: the next match talks to the device that connects now.
        controller.resume();
        // Host becomes usable again after resume. The old socket is kept so that the wait at 602
        // can tell when a new listen has replaced it.
        waitFor( () -> a.findViewById( R.id.hostButton ).isEnabled() );
        BluetoothServerSocket listened = a.serverSocket;
        a.findViewById( R.id.hostButton ).performClick();
        assertEquals( BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE, next( a ).getAction() );
        waitFor( () -> a.serverSocket != listened );
        controller.pause();
        // The second match names the device that connected to the new listen, not the first one.
        assertArrayEquals( new String[]{ "Anna", "Tablet" }, hostedMatchFirstMessage( a, "00:11:22:33:44:55", "Tablet" ).strings );
    }

    /** A device connects to Host's listen; its host settings start a match: that match's first message to the device. */
    static Message hostedMatchFirstMessage( ConnectActivity a, String address, String name ) throws Exception
    {
        BluetoothDevice device = ShadowBluetoothDevice.newInstance( address );
        shadowOf( device ).setName( name );
        // deviceConnected makes the shadow server socket's accept return a socket for this device.
        BluetoothSocket socket = shadowOf( a.serverSocket ).deviceConnected( device );
        waitFor( () -> shadowOf( a ).peekNextStartedActivity() != null );
        Intent settings = next( a );
        // A connection on the host side opens the settings screen rather than the match.
        assertEquals( ZalnovioActivity.class.getName(), settings.getComponent().getClassName() );

        ZalnovioActivity z = Robolectric.buildActivity( ZalnovioActivity.class, settings ).setup().get();
        GlScreen.show( z.renderer, z.glView );
        // Start is pressed on the settings renderer after GlScreen.show has run the surface
        // callbacks.
        GlScreen.tap( z.touchListener, z.glView, z.renderer.aspectRatio, z.renderer.startButtonPos );
        Intent match = shadowOf( z ).getNextStartedActivity();
        // The match opened from the host's settings carries the host flag set to true.
        assertTrue( match.getBooleanExtra( "isThisTheGroupOwner", false ) );
        ActivityController<BluetoothGameActivity> game = Robolectric.buildActivity( BluetoothGameActivity.class, match ).setup();

        // The sink receives whatever the game writes to the shadow socket's output stream.
        PipedInputStream sent = shadowOf( socket ).getOutputStreamSink();
        // ObjectOutputStream writes a 4-byte stream header first, so more than 4 bytes available
        // means an object has begun; readObject blocks on the pipe until the object is complete.
        waitFor( () -> { try { return sent.available() > 4; } catch ( IOException e ) { return false; } } );
        Message first = (Message) new ObjectInputStream( sent ).readObject();
        // The game is destroyed so that it does not keep running into the next step of the calling
        // test.
        game.pause().stop().destroy();
        return first;
    }

    @Test
    public void tappingAFoundDeviceJoinsItsMatchAsGuest() throws Exception
    {
        ConnectActivity a = open();
        next( a );
        BluetoothDevice tablet = ShadowBluetoothDevice.newInstance( "00:11:22:33:44:55" );
        shadowOf( tablet ).setName( "Tablet" );
        a.sendBroadcast( new Intent( BluetoothDevice.ACTION_FOUND ).putExtra( BluetoothDevice.EXTRA_DEVICE, tablet ) );
        shadowOf( Looper.getMainLooper() ).idle();

        ListView list = a.findViewById( R.id.deviceListView );
        // The device at position 0 is clicked, with no view and id 0, the way a tap on the first
        // row would arrive.
        list.performItemClick( null, 0, 0 );
        waitFor( () -> shadowOf( a ).peekNextStartedActivity() != null );
        Intent match = next( a );
        assertEquals( BluetoothGameActivity.class.getName(), match.getComponent().getClassName() );
        // The guest's match gets the host flag false, even though the default passed here is true.
        assertFalse( match.getBooleanExtra( "isThisTheGroupOwner", true ) );
        // The guest's link is stored on the application, under the name the tapped device
        // reported.
        assertEquals( "Tablet", ( (ThisApp) a.getApplication() ).connection.userName );
    }
}
