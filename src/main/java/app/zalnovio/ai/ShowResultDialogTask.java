/*
 * Shows the end-of-match dialog for a GameView: "You win!" or "You lose!", and the score as
 * scores[1] versus scores[0]. Sizes and margins scale with the screen height in pixels, and the
 * statistics rows are hidden. With a live connection, OK shows the interstitial with true and
 * sends Message 12. Cancel, or cancelling the dialog, shows it with false and sets boardReady
 * false. After show(), the window width is set from the measured view plus a height-based offset.
 */
package app.zalnovio.ai;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.GridLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.altelix.bbackgammon.R;

public class ShowResultDialogTask implements Runnable {
    public final GameView controller;
    public final boolean won;

    public ShowResultDialogTask(GameView gameView, boolean wonFlag) {
        this.controller = gameView;
        this.won = wonFlag;
    }

    @Override
    public void run() {
        // The dialog is created first so the anonymous listeners can capture it and dismiss it.
        final AlertDialog dialog = new AlertDialog.Builder(this.controller.activity).create();
        final View dialogView = this.controller.activity.getLayoutInflater().inflate(R.layout.dialog_win_message, null);
        DisplayMetrics metrics = new DisplayMetrics();
        Display display = this.controller.activity.getWindowManager().getDefaultDisplay();
        display.getMetrics(metrics);
        int height = metrics.heightPixels;
        // Example for a display 1080 pixels high: text 64.8 px, margins 36, play-again text 48.6
        // px, top margin 5, button text 54 px, width offset 162. Integer divisions truncate, e.g.
        // 1000/30 gives 33.
        float dialogFontSize = (float) (height * 0.06f);
        int dialogSmallFontSize = height / 30;
        float cancelButtonsFontSize = (float) (height * 0.045f);
        int cancelMarginTop = height / 200;
        float okButtonFontSize = (float) (height * 0.05f);
        int dialogWidthOffset = (int) (height * 0.15f);
        TextView winTextView = (TextView) dialogView.findViewById(R.id.titleTextView);
        GridLayout.LayoutParams winTextViewLayout = (GridLayout.LayoutParams) winTextView.getLayoutParams();
        winTextViewLayout.setMargins(dialogSmallFontSize, dialogSmallFontSize, dialogSmallFontSize, 0);
        winTextView.setLayoutParams(winTextViewLayout);
        // Unit 0 is TypedValue.COMPLEX_UNIT_PX, so these sizes are raw pixels and are not scaled.
        winTextView.setTextSize(0, dialogFontSize);
        winTextView.setText(this.won ? "You win!" : "You lose!");
        TextView pointsTextView = (TextView) dialogView.findViewById(R.id.pointsTextView);
        GridLayout.LayoutParams pointsTextViewLayout = (GridLayout.LayoutParams) pointsTextView.getLayoutParams();
        pointsTextViewLayout.setMargins(dialogSmallFontSize, cancelMarginTop, dialogSmallFontSize, dialogSmallFontSize);
        pointsTextView.setLayoutParams(pointsTextViewLayout);
        pointsTextView.setTextSize(0, dialogFontSize);
        pointsTextView.setText(this.controller.match.scores[1] + "   versus   " + this.controller.match.scores[0]);
        // 8 is View.GONE, so these rows take no space and are left out of the measurement below.
        dialogView.findViewById(R.id.levelTextView).setVisibility(8);
        dialogView.findViewById(R.id.levelNumberTextView).setVisibility(8);
        dialogView.findViewById(R.id.totalWinsTextView).setVisibility(8);
        dialogView.findViewById(R.id.totalWinsNumberTextView).setVisibility(8);
        dialogView.findViewById(R.id.totalGamesTextView).setVisibility(8);
        dialogView.findViewById(R.id.totalGamesNumberTextView).setVisibility(8);
        dialogView.findViewById(R.id.winRateTextView).setVisibility(8);
        dialogView.findViewById(R.id.winRateNumberTextView).setVisibility(8);
        // Without a connection, the play-again text and both buttons are removed, so only the
        // cancel listener can react.
        if (this.controller.match.connection.connected) {
            TextView playAgainTextView = (TextView) dialogView.findViewById(R.id.playAgainMessageTextView);
            GridLayout.LayoutParams playAgainTextViewLayout = (GridLayout.LayoutParams) playAgainTextView.getLayoutParams();
            playAgainTextViewLayout.setMargins(dialogSmallFontSize, dialogSmallFontSize, dialogSmallFontSize, dialogSmallFontSize);
            playAgainTextView.setLayoutParams(playAgainTextViewLayout);
            playAgainTextView.setTextSize(0, cancelButtonsFontSize);
            final Button cancelButton = (Button) dialogView.findViewById(R.id.cancelButton);
            LinearLayout.LayoutParams cancelButtonLayout = (LinearLayout.LayoutParams) cancelButton.getLayoutParams();
            cancelButton.setLayoutParams(cancelButtonLayout);
            cancelButton.setTextSize(0, okButtonFontSize);
            cancelButton.setTextColor(-16738680);
            cancelButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    ShowResultDialogTask.this.controller.match.showInterstitial(false, ShowResultDialogTask.this.won);
                    ShowResultDialogTask.this.controller.renderer.boardReady = false;
                    dialog.dismiss();
                }
            });
            final Button okButton = (Button) dialogView.findViewById(R.id.OKButton);
            LinearLayout.LayoutParams okButtonLayout = (LinearLayout.LayoutParams) okButton.getLayoutParams();
            okButton.setLayoutParams(okButtonLayout);
            okButton.setTextSize(0, okButtonFontSize);
            okButton.setTextColor(-16738680);
            okButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    ShowResultDialogTask.this.controller.match.showInterstitial(true, ShowResultDialogTask.this.won);
                    dialog.dismiss();
                    // The message is sent after dismiss(), in that order.
                    ShowResultDialogTask.this.controller.match.sendMessage(new Message(12, null, null));
                }
            });
        } else {
            dialogView.findViewById(R.id.playAgainMessageTextView).setVisibility(8);
            dialogView.findViewById(R.id.cancelButton).setVisibility(8);
            dialogView.findViewById(R.id.OKButton).setVisibility(8);
        }
        // Runs when the dialog is cancelled, e.g. by the back key. It has the same effect as the
        // cancel button, except that no dismiss call is made.
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialogInterface) {
                ShowResultDialogTask.this.controller.match.showInterstitial(false, ShowResultDialogTask.this.won);
                ShowResultDialogTask.this.controller.renderer.boardReady = false;
            }
        });
        // A MeasureSpec of 0 is UNSPECIFIED, so getMeasuredWidth gives the content's natural
        // width.
        dialogView.measure(0, 0);
        dialog.setView(dialogView);
        dialog.show();
        // Copying the current attributes keeps everything but the width. Example: a measured width
        // of 400 on a 1080-pixel display gives 562.
        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        params.copyFrom(dialog.getWindow().getAttributes());
        params.width = dialogView.getMeasuredWidth() + dialogWidthOffset;
        dialog.getWindow().setAttributes(params);
    }
}
