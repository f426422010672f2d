/*
 * Builds the end-of-game dialog from the dialog_win_message layout, with text sizes and margins
 * scaled to the screen height. The title shows win or lose from won, and the score line shows
 * points[0] then points[1], while the level, total and rate rows are hidden. Cancelling the dialog
 * or pressing either button calls showInterstitial with won; only the OK button passes true and
 * goes on to syncReady. Once the dialog is shown, its window width is set from the measured
 * content.
 */
package app.zalnovio.ai;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.GridLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.altelix.bbackgammon.R;

public class WinDialogTask implements Runnable {

    public final GameHost owner;
    /**
     * won picks the title text and is passed to every showInterstitial call.
     */
    public final boolean won;

    public WinDialogTask(GameHost owner, boolean won) {
        this.owner = owner;
        this.won = won;
    }

    @Override
    public void run() {
        // The dialog is final so the button listeners can dismiss it.
        final AlertDialog dialog = new AlertDialog.Builder(owner.activity).create();
        LayoutInflater inflater = owner.activity.getLayoutInflater();
        View newView = inflater.inflate(R.layout.dialog_win_message, null);
        DisplayMetrics dm = new DisplayMetrics();
        WindowManager wm = owner.activity.getWindowManager();
        wm.getDefaultDisplay().getMetrics(dm);
        // All sizes come from heightPixels. Example: 1080 px gives title and score text 64.8 px,
        // margins1 36, prompt text 48.6 px, margins2 5 after integer division, button text 54 px
        // and extraWidth 162.
        float textSize1 = dm.heightPixels * 0.06f;
        int margins1 = dm.heightPixels / 30;
        float textSize2 = dm.heightPixels * 0.045f;
        int margins2 = dm.heightPixels / 200;
        float textSize3 = dm.heightPixels * 0.05f;
        int extraWidth = (int) (dm.heightPixels * 0.15f);

        TextView textView1 = (TextView) newView.findViewById(R.id.titleTextView);
        GridLayout.LayoutParams params1 = (GridLayout.LayoutParams) textView1.getLayoutParams();
        // The title has no bottom margin and the score line below uses the small margins2 on top,
        // so the two sit close together.
        params1.setMargins(margins1, margins1, margins1, 0);
        textView1.setLayoutParams(params1);
        // COMPLEX_UNIT_PX makes setTextSize take pixels, so the screen-derived sizes are used as
        // they are.
        textView1.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize1);
        textView1.setText(won ? "You win!" : "You lose!");

        TextView textView2 = (TextView) newView.findViewById(R.id.pointsTextView);
        GridLayout.LayoutParams params2 = (GridLayout.LayoutParams) textView2.getLayoutParams();
        params2.setMargins(margins1, margins2, margins1, margins1);
        textView2.setLayoutParams(params2);
        textView2.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize1);
        // The leading empty string turns the expression into string concatenation of the two point
        // values.
        textView2.setText("" + owner.session.points[0] + "   versus   " + owner.session.points[1]);

        // GONE removes these rows from layout, so they take no space and add nothing to the
        // measured size.
        newView.findViewById(R.id.levelTextView).setVisibility(View.GONE);
        newView.findViewById(R.id.levelNumberTextView).setVisibility(View.GONE);
        newView.findViewById(R.id.totalWinsTextView).setVisibility(View.GONE);
        newView.findViewById(R.id.totalWinsNumberTextView).setVisibility(View.GONE);
        newView.findViewById(R.id.totalGamesTextView).setVisibility(View.GONE);
        newView.findViewById(R.id.totalGamesNumberTextView).setVisibility(View.GONE);
        newView.findViewById(R.id.winRateTextView).setVisibility(View.GONE);
        newView.findViewById(R.id.winRateNumberTextView).setVisibility(View.GONE);

        // The prompt and both buttons appear only while the link is up. Otherwise the dialog has
        // no buttons, and closing it runs only the cancel listener.
        if (owner.session.connection.connected) {
            TextView askText = (TextView) newView.findViewById(R.id.playAgainMessageTextView);
            GridLayout.LayoutParams params3 = (GridLayout.LayoutParams) askText.getLayoutParams();
            params3.setMargins(margins1, margins1, margins1, margins1);
            askText.setLayoutParams(params3);
            askText.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize2);

            Button cancelButton = (Button) newView.findViewById(R.id.cancelButton);
            LinearLayout.LayoutParams params4 = (LinearLayout.LayoutParams) cancelButton.getLayoutParams();
            cancelButton.setLayoutParams(params4);
            cancelButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize3);
            // Both buttons use the same opaque ARGB colour.
            cancelButton.setTextColor(0xFF009688);
            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Declining matches the cancel listener: the interstitial gets false and
                    // boardReady is cleared.
                    owner.session.showInterstitial(false, won);
                    owner.renderer.boardReady = false;
                    dialog.dismiss();
                }
            });

            Button okButton = (Button) newView.findViewById(R.id.OKButton);
            LinearLayout.LayoutParams params5 = (LinearLayout.LayoutParams) okButton.getLayoutParams();
            okButton.setLayoutParams(params5);
            okButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize3);
            okButton.setTextColor(0xFF009688);
            okButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Accepting leaves boardReady untouched. It dismisses first and then hands
                    // over to syncReady.
                    owner.session.showInterstitial(true, won);
                    dialog.dismiss();
                    owner.session.syncReady(null);
                }
            });
        } else {
            // Hiding the prompt and both buttons keeps them out of the measured width.
            newView.findViewById(R.id.playAgainMessageTextView).setVisibility(View.GONE);
            newView.findViewById(R.id.cancelButton).setVisibility(View.GONE);
            newView.findViewById(R.id.OKButton).setVisibility(View.GONE);
        }

        // The cancel listener runs when the dialog is cancelled, not when a button calls dismiss,
        // so each button does its own version of this work.
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                owner.session.showInterstitial(false, won);
                owner.renderer.boardReady = false;
            }
        });

        // Measuring with no size limit gives the content's natural width before the dialog is
        // shown.
        newView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        dialog.setView(newView);
        dialog.show();
        // After show the window exists, so its attributes are copied, only the width is changed,
        // and they are written back. Example: content 600 px wide on a 1080 px tall screen gives a
        // 762 px window.
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.copyFrom(dialog.getWindow().getAttributes());
        lp.width = newView.getMeasuredWidth() + extraWidth;
        dialog.getWindow().setAttributes(lp);
    }
}
