/*
 * Builds, sizes and shows a dialog asking the user to switch Bluetooth off. It uses owner.activity
 * for the window and owner.locationController.bluetoothAdapter for the action, and every dimension
 * is a fraction of the screen width in pixels. OK disables the adapter and closes the dialog;
 * cancel, back or an outside tap only close it. Because run() creates and shows views, it must
 * execute on the UI thread.
 */
package app.dialogs;

import android.app.AlertDialog;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.altelix.bbackgammon.R;

public class BluetoothOffDialog implements Runnable
{
  public final GameScreen owner;

  public BluetoothOffDialog( GameScreen gameScreen )
  {
    this.owner = gameScreen;
  }

  @Override
  public void run()
  {
    AlertDialog dialog = new AlertDialog.Builder( this.owner.activity ).create();

    LayoutInflater inflater = this.owner.activity.getLayoutInflater();
    final View dialogView = inflater.inflate( R.layout.dialog_bluetooth_should_turn_off, null );

    DisplayMetrics displayMetrics = new DisplayMetrics();
    this.owner.activity.getWindowManager().getDefaultDisplay().getMetrics( displayMetrics );
    int screenWidth = displayMetrics.widthPixels;

    // For a 1080 px wide screen: margin 36, messageWidth 810, gap 24 (72 / 3 in integer division),
    // textSize 56.16 px and extraWidth 162.
    final int margin = (screenWidth / 30);
    final int messageWidth = (int) (0.75f * screenWidth);
    final int gap = 2 * margin / 3;
    final float textSize = 0.052f * screenWidth;
    final int extraWidth = (int) (0.15f * screenWidth);

    TextView titleTextView = dialogView.findViewById( R.id.titleTextView );
    LinearLayout.LayoutParams titleTextViewParams = (LinearLayout.LayoutParams) titleTextView.getLayoutParams();
    titleTextViewParams.setMargins( margin, margin, margin, margin );
    titleTextView.setTextSize( TypedValue.COMPLEX_UNIT_PX, 0.055f * screenWidth );
    titleTextView.setLayoutParams( titleTextViewParams );

    TextView messageTextView = dialogView.findViewById( R.id.messageTextView );
    LinearLayout.LayoutParams messageTextViewParams = (LinearLayout.LayoutParams) messageTextView.getLayoutParams();
    messageTextViewParams.setMargins( gap, 0,gap, margin );
    messageTextView.setTextSize( TypedValue.COMPLEX_UNIT_PX, 0.045f * screenWidth );
    messageTextView.setLayoutParams( messageTextViewParams );

    // An unbounded measure gives the message's natural one-line width. If that plus both side gaps
    // exceeds messageWidth, the width is pinned so the text wraps. Example: 800 + 48 = 848 > 810,
    // so the width becomes 810.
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
        // Disables the adapter before dismissing. The dialog closes whatever disable() returns.
        BluetoothOffDialog.this.owner.locationController.bluetoothAdapter.disable();
        dialog.dismiss();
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
      }
    } );

    // A back press or outside tap dismisses the dialog without touching the adapter.
    dialog.setCancelable( true );
    // Measured before show() so getMeasuredWidth() has a value for the window width below.
    dialogView.measure( View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);

    dialog.setView( dialogView );
    dialog.show();

    // Applied after show(). The window width becomes the measured content width plus extraWidth,
    // which adds 162 px on a 1080 px screen.
    final WindowManager.LayoutParams params = new WindowManager.LayoutParams();
    params.copyFrom( dialog.getWindow().getAttributes() );
    params.width = dialogView.getMeasuredWidth() + extraWidth;
    dialog.getWindow().setAttributes( params );
  }
}
