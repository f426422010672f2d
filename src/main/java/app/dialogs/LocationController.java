/*
 * Checks runtime permissions, then Bluetooth, then location services, in that order, before a
 * device search runs. It also receives the search's broadcasts. Found devices are appended to
 * GameScreen's two lists. Any other broadcast is taken as the end of the search and restores the
 * Search control's full tint. refresh needs the screen's searchButton set before it is first
 * called.
 */
package app.dialogs;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Build;

import lib.gl.GlUtil;

/**
 * Permissions, Bluetooth and location for the connection screen, and the search for the other
 * device. Registered by the screen for the search's broadcasts.
 */
public class LocationController extends BroadcastReceiver
{
  public final GameScreen game;
  public final Activity context;
  public final BluetoothAdapter bluetoothAdapter;
  public final LocationManager locationManager;
  // True once the user was sent to the location settings, until the screen checks again.
  public boolean waitingForSettings;

  public LocationController( GameScreen game )
  {
    this.game = game;
    this.context = game.activity;
    // The adapter comes from BluetoothManager, and GameScreen reads isEnabled on it right after
    // this constructor returns.
    bluetoothAdapter = ( (BluetoothManager) context.getSystemService( Context.BLUETOOTH_SERVICE ) ).getAdapter();
    locationManager = (LocationManager) context.getSystemService( Context.LOCATION_SERVICE );
  }

  // The runtime permissions first; once they are granted, Bluetooth on.
  public void requestBluetooth()
  {
    // Nothing else is checked until permission is granted, so a second call is needed to go on to
    // enabling Bluetooth.
    if ( !GlUtil.hasPermission( context ) )
    {
      GlUtil.requestPermission( context );
    }
    else if ( !bluetoothAdapter.isEnabled() )
    {
      // Started as a plain activity, so no result comes back here; the next call sees whatever
      // state the user chose.
      context.startActivity( new Intent( BluetoothAdapter.ACTION_REQUEST_ENABLE ) );
    }
  }

  // A search needs location services on from Q: while they are off, the dialog asks for them.
  public void retryLocation()
  {
    // Cleared first, so the flag no longer claims the user is away in settings once the check has
    // run again.
    waitingForSettings = false;
    if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && !locationManager.isLocationEnabled() )
    {
      game.activity.runOnUiThread( new LocationSettingsDialog( game ) );
    }
    else
    {
      // Alpha 0.4 is written before the search starts, and refresh applies it to the control right
      // away.
      game.state.settings.searchTint[ 3 ] = 0.4f;
      refresh( true );
    }
  }

  // With true, clears the list and starts the search again; the Search control takes its tint.
  public void refresh( boolean restart )
  {
    if ( restart )
    {
      game.devices.clear();
      game.deviceNames.clear();
      // Cancelling first restarts a search already in progress instead of leaving the old one
      // running.
      bluetoothAdapter.cancelDiscovery();
      bluetoothAdapter.startDiscovery();
    }
    // Applied on both paths, so refresh(false) only repaints the control without touching the
    // lists.
    game.searchButton.setAlpha( game.state.settings.searchTint[ 3 ] );
  }

  @Override
  public void onReceive( Context c, Intent intent )
  {
    if ( BluetoothDevice.ACTION_FOUND.equals( intent.getAction() ) )
    {
      BluetoothDevice device = intent.getParcelableExtra( BluetoothDevice.EXTRA_DEVICE );
      // A device reported twice during one search is listed once; contains relies on
      // BluetoothDevice equality.
      if ( !game.devices.contains( device ) )
      {
        game.devices.add( device );
        // A device without a name shows its hardware address instead.
        game.deviceNames.add( device.getName() != null ? device.getName() : device.getAddress() );
      }
    }
    else
    {
      // Every action other than ACTION_FOUND restores full alpha. The receiver should therefore be
      // registered only for the found and search-finished actions.
      game.state.settings.searchTint[ 3 ] = 1f;
      refresh( false );
    }
  }
}
