/*
 * Shows a dialog that leads the user to turn location on, then hands control back to
 * owner.locationController. On Android Q and newer, OK checks whether location is enabled. If it
 * is off, OK opens the system location settings once, and a later OK while it is still off calls
 * retryLocation instead. If location is on, or the device is older, OK sets searchTint's fourth
 * component to 0.4 and calls refresh(true). Both buttons and cancel set owner.dialogClosed to
 * true.
 */
package app.dialogs;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.altelix.bbackgammon.R;

/**
 * Runnable so the owner can post it to the UI thread. Every size below scales with screen width;
 * see the figures for a 1080 px wide screen.
 */
public class LocationSettingsDialog implements Runnable
{
  public final GameScreen owner;

  public LocationSettingsDialog( GameScreen gameScreen )
  {
    this.owner = gameScreen;
  }

  @Override
  public void run()
  {
    AlertDialog dialog = new AlertDialog.Builder( this.owner.activity ).create();

    LayoutInflater inflater = this.owner.activity.getLayoutInflater();
    // Inflated without a parent. The LayoutParams casts below therefore depend on the layout file
    // nesting both text views directly in a LinearLayout, or they throw ClassCastException.
    final View dialogView = inflater.inflate( R.layout.dialog_location_settings, null );

    DisplayMetrics displayMetrics = new DisplayMetrics();
    this.owner.activity.getWindowManager().getDefaultDisplay().getMetrics( displayMetrics );
    int screenWidth = displayMetrics.widthPixels;

    // Figures at 1080 px: margin 36, messageWidth 810, gap 24, button text 56.16 px and extraWidth
    // 162. The title below is 54 px and the message 48.6 px.
    final int margin = (screenWidth / 30);
    final int messageWidth = (int) (0.75f * screenWidth);
    final int gap = 2 * margin / 3;
    final float textSize = 0.052f * screenWidth;
    final int extraWidth = (int) (0.15f * screenWidth);

    TextView titleTextView = dialogView.findViewById( R.id.titleTextView );
    LinearLayout.LayoutParams titleTextViewParams = (LinearLayout.LayoutParams) titleTextView.getLayoutParams();
    titleTextViewParams.setMargins( margin, margin, margin, margin );
    titleTextView.setTextSize( TypedValue.COMPLEX_UNIT_PX, 0.05f * screenWidth );
    titleTextView.setLayoutParams( titleTextViewParams );

    TextView messageTextView = dialogView.findViewById( R.id.messageTextView );
    LinearLayout.LayoutParams messageTextViewParams = (LinearLayout.LayoutParams) messageTextView.getLayoutParams();
    // The bottom margin here is gap (24 px at 1080), not margin.
    messageTextViewParams.setMargins( gap, 0,gap, gap );
    messageTextView.setTextSize( TypedValue.COMPLEX_UNIT_PX, 0.045f * screenWidth );
    messageTextView.setLayoutParams( messageTextViewParams );

    // If the natural one-line width plus both gaps exceeds messageWidth, the width is pinned so
    // the text wraps. For example, 800 + 48 = 848 > 810, so the width is set to 810.
    messageTextView.measure( View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
    if ( (2 * gap ) + messageTextView.getMeasuredWidth() > messageWidth )
    {
      messageTextView.setWidth( messageWidth );
    }

    Button button;

    button = dialogView.findViewById( R.id.OKButton );
    button.setTextSize( TypedValue.COMPLEX_UNIT_PX, textSize );
    button.setTextColor(0xFF009688 );
    button.setOnClickListener( new View.OnClickListener()
    {
      public void onClick( View v )
      {
        // Dismissed before any location handling, on every OK path.
        dialog.dismiss();

        LocationController locationController = owner.locationController;
        // isLocationEnabled() is called only on Q or newer. Older versions go straight to the tint
        // and refresh.
        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q )
        {
          if ( !locationController.locationManager.isLocationEnabled() )
          {
            // waitingForSettings is set after the first trip to settings, so a second OK with
            // location still off retries instead of reopening settings. Nothing here clears the
            // flag.
            if ( locationController.waitingForSettings ) {
              locationController.retryLocation();
            }
            else
            {
              Intent intent = new Intent( Settings.ACTION_LOCATION_SOURCE_SETTINGS );
              locationController.context.startActivity( intent );
              locationController.waitingForSettings = true;
            }
          }
          else
          {
            // Same tint and refresh as the below-Q branch.
            locationController.game.state.settings.searchTint[ 3 ] = 0.4f;
            locationController.refresh( true );
          }
        }
        else
        {
          locationController.game.state.settings.searchTint[ 3 ] = 0.4f;
          locationController.refresh( true );
        }

        // Reached on every OK path, after the location handling.
        owner.dialogClosed = true;
      }
    });

    button = dialogView.findViewById( R.id.cancelButton );
    button.setTextSize( TypedValue.COMPLEX_UNIT_PX, textSize );
    button.setTextColor(0xFF009688 );
    button.setOnClickListener( new View.OnClickListener()
    {
      public void onClick( View v )
      {
        dialog.dismiss();
        owner.dialogClosed = true;
      }
    } );
    // Covers the back press and outside taps. dismiss() from the buttons does not fire onCancel,
    // which is why each button sets the flag itself.
    dialog.setOnCancelListener( new DialogInterface.OnCancelListener()
    {
      @Override
      public void onCancel( DialogInterface dialogInterface )
      {
        owner.dialogClosed = true;
      }
    });

    // Measured so getMeasuredWidth() has a value when the window width is set after show().
    dialogView.measure( View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);

    dialog.setView( dialogView );
    dialog.show();

    // Applied after show(). The window width becomes the measured content width plus extraWidth.
    final WindowManager.LayoutParams params = new WindowManager.LayoutParams();
    params.copyFrom( dialog.getWindow().getAttributes() );
    params.width = dialogView.getMeasuredWidth() + extraWidth;
    dialog.getWindow().setAttributes( params);
  }
}
