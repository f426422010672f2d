/*
 * Holds the state that the Bluetooth connection screen shares: the activity, the devices found
 * with the adapter that lists their names, the Search control, and the tint it takes. The
 * LocationController is built inside this constructor with a reference to a partly built object.
 * At that point it reads only activity from it. bluetoothWasOff is read from the controller's
 * adapter after the controller exists.
 */
package app.dialogs;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.view.View;
import android.widget.ArrayAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * The connection screen's state, which its LocationController and the two dialogs share.
 */
public class GameScreen
{
  public final Activity activity;
  public final State state = new State();
  // The devices the search found, and their names as the list shows them.
  public final List<BluetoothDevice> devices = new ArrayList<>();
  public final ArrayAdapter<String> deviceNames;
  public View searchButton;
  public final LocationController locationController;
  // Set when a LocationSettingsDialog closes.
  public boolean dialogClosed;
  // Bluetooth was off when the screen opened; leaving, the screen offers to turn it off again.
  public boolean bluetoothWasOff;

  public GameScreen( Activity activity )
  {
    this.activity = activity;
    // Built before the controller. devices and deviceNames stay parallel: entry n of one names
    // entry n of the other, because LocationController adds to both together and clears both
    // together.
    deviceNames = new ArrayAdapter<>( activity, android.R.layout.simple_list_item_1 );
    locationController = new LocationController( this );
    // Read once here, after the controller has fetched the adapter, so it records the state when
    // the screen opened.
    bluetoothWasOff = !locationController.bluetoothAdapter.isEnabled();
  }

  public static class State
  {
    public final Settings settings = new Settings();
  }

  public static class Settings
  {
    // RGBA tint of the Search control: alpha 0.4 greys it while a search runs.
    public final float[] searchTint = { 1f, 1f, 1f, 1f };
  }
}
