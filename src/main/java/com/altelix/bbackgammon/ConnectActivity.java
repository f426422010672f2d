/*
 * Lets a player start a Bluetooth match either by hosting or by joining. Host makes the device
 * discoverable, then on a background HandlerThread waits for one RFCOMM connection on the shared
 * service UUID. The connection is stored in ThisApp's list, and the host's settings screen opens.
 * Search goes through the screen's location controller, a receiver that collects found devices
 * into the list. Tapping a device connects to it on that same thread, stores the link as ThisApp's
 * single connection and opens the match as guest. The player's name is restored from shared
 * preferences when the screen opens and saved each time it pauses.
 */
package com.altelix.bbackgammon;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import lib.gl.GlUtil;

import app.dialogs.BluetoothConnection;
import app.dialogs.BluetoothOffDialog;
import app.dialogs.GameScreen;

import java.io.IOException;
import java.util.UUID;

/**
 * The start of a match between two devices: the player's name, Host (wait for the other device,
 * then the host's settings) and Search (find the other device; a tap on it joins its match).
 */
public class ConnectActivity extends Activity
{
    // The service both sides use: the host listens on it, the guest connects to it.
    public static final UUID SERVICE_UUID = UUID.fromString( "00701c36-46c9-4a46-bd71-448a3771c242" );

    public GameScreen screen;
    public EditText nameEditText;
    /**
     * Set on the connect thread and closed from onDestroy on the main thread. Closing it ends a
     * blocked accept with an IOException.
     */
    public volatile BluetoothServerSocket serverSocket;
    // Listening and connecting block, so they run here.
    public HandlerThread connectThread;
    public Handler connectHandler;

    @Override
    public void onCreate( Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );
        setContentView( R.layout.activity_connect );

        screen = new GameScreen( this );
        // The thread and handler exist before any listener is set, so a click always has somewhere
        // to post.
        connectThread = new HandlerThread( "Connect" );
        connectThread.start();
        connectHandler = new Handler( connectThread.getLooper() );

        nameEditText = findViewById( R.id.nameEditText );
        // With no saved name the field starts empty.
        nameEditText.setText( getSharedPreferences( "sharedPreferences_name", MODE_PRIVATE ).getString( "sharedPreferences_name_username", "" ) );

        findViewById( R.id.hostButton ).setOnClickListener( new View.OnClickListener()
        {
            public void onClick( View v )
            {
                // The button stays disabled while one listen is waiting, so a second listen cannot
                // start. AcceptTask enables it again when the listen ends.
                v.setEnabled( false );
                // The other device can find this one in its search only while it is discoverable.
                startActivity( new Intent( BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE ) );
                connectHandler.post( new AcceptTask() );
            }
        } );

        screen.searchButton = findViewById( R.id.searchButton );
        screen.searchButton.setOnClickListener( new View.OnClickListener()
        {
            public void onClick( View v )
            {
                screen.locationController.retryLocation();
            }
        } );

        ListView deviceListView = findViewById( R.id.deviceListView );
        deviceListView.setAdapter( screen.deviceNames );
        deviceListView.setOnItemClickListener( new AdapterView.OnItemClickListener()
        {
            public void onItemClick( AdapterView<?> parent, View view, int position, long id )
            {
                // The list shows screen.deviceNames, so a tapped position must index the same
                // device in screen.devices.
                connectHandler.post( new ConnectTask( screen.devices.get( position ) ) );
            }
        } );

        // The receiver learns of each device found and of the end of discovery.
        IntentFilter filter = new IntentFilter( BluetoothDevice.ACTION_FOUND );
        filter.addAction( BluetoothAdapter.ACTION_DISCOVERY_FINISHED );
        registerReceiver( screen.locationController, filter );
        screen.locationController.requestBluetooth();
    }

    @Override
    public void onRequestPermissionsResult( int requestCode, String[] permissions, int[] grantResults )
    {
        // The result arrays are not read. Bluetooth is requested again only if the permission
        // check now passes, and otherwise nothing happens.
        if ( GlUtil.hasPermission( this ) )
        {
            screen.locationController.requestBluetooth();
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Back from the location settings: check again.
        if ( screen.locationController.waitingForSettings )
        {
            screen.locationController.retryLocation();
        }
    }

    @Override
    public void onPause()
    {
        // commit() writes synchronously, so the name is stored before the screen is left.
        getSharedPreferences( "sharedPreferences_name", MODE_PRIVATE ).edit().putString( "sharedPreferences_name_username", nameEditText.getText().toString() ).commit();
        super.onPause();
    }

    // Bluetooth was switched on for this screen: the first Back offers to switch it off again.
    @Override
    public void onBackPressed()
    {
        if ( screen.bluetoothWasOff && screen.locationController.bluetoothAdapter.isEnabled() )
        {
            // Clearing the flag makes the next Back leave the screen normally.
            screen.bluetoothWasOff = false;
            runOnUiThread( new BluetoothOffDialog( screen ) );
            return;
        }
        super.onBackPressed();
    }

    @Override
    public void onDestroy()
    {
        // Matches the registration in onCreate.
        unregisterReceiver( screen.locationController );
        try
        {
            // A listen still waiting in AcceptTask is stopped here.
            if ( serverSocket != null )
            {
                serverSocket.close();
            }
        }
        catch ( IOException e )
        {
        }
        // Tasks still queued on the connect thread are dropped without running.
        connectThread.quit();
        super.onDestroy();
    }

    /** Host: waits for the other device, then opens the host's settings, which start the match. */
    public class AcceptTask implements Runnable
    {
        public void run()
        {
            try
            {
                serverSocket = screen.locationController.bluetoothAdapter.listenUsingRfcommWithServiceRecord( "Zalnovio", SERVICE_UUID );
                // accept() blocks until one device connects. The server socket is closed at once,
                // so no further device can join this listen.
                BluetoothSocket socket = serverSocket.accept();
                serverSocket.close();
                // The link just made replaces any earlier one: the match takes the first.
                ( (ThisApp) getApplicationContext() ).connections.clear();
                ( (ThisApp) getApplicationContext() ).connections.add( new BluetoothConnection( socket.getInputStream(), socket.getOutputStream(), socket.getRemoteDevice().getName() ) );
                // On failure this step is skipped and no link is stored, but Host is still enabled
                // again below.
                startActivity( new Intent( ConnectActivity.this, ZalnovioActivity.class ) );
            }
            catch ( IOException e )
            {
            }
            // The listen is over, made or failed: Host can wait for a device again.
            runOnUiThread( new Runnable()
            {
                public void run()
                {
                    findViewById( R.id.hostButton ).setEnabled( true );
                }
            } );
        }
    }

    /** Guest: connects to the device tapped and opens the match as the guest. */
    public class ConnectTask implements Runnable
    {
        public final BluetoothDevice device;

        public ConnectTask( BluetoothDevice device )
        {
            this.device = device;
        }

        public void run()
        {
            try
            {
                // Discovery is stopped before connecting, because a running discovery slows a
                // Bluetooth connection.
                screen.locationController.bluetoothAdapter.cancelDiscovery();
                BluetoothSocket socket = device.createRfcommSocketToServiceRecord( SERVICE_UUID );
                // connect() blocks until the host accepts, or throws, in which case no link is
                // stored and no screen opens.
                socket.connect();
                ( (ThisApp) getApplicationContext() ).connection = new BluetoothConnection( socket.getInputStream(), socket.getOutputStream(), device.getName() );
                // The false extra makes BluetoothGameActivity build the guest's GameController,
                // which takes the link just stored in ThisApp.
                startActivity( new Intent( ConnectActivity.this, BluetoothGameActivity.class ).putExtra( "isThisTheGroupOwner", false ) );
            }
            catch ( IOException e )
            {
            }
        }
    }
}
