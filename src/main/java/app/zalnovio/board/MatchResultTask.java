/*
 * Shows the end-of-match dialog: both scores, the level name, and the level's wins, games and win
 * rate, where totals {4, 3} reads 3 wins of 4 games, 75%. OK dismisses the dialog and posts a new
 * match to the engine's handler. Cancel and Back both cancel it, and the one cancel listener then
 * finishes the activity.
 */
package app.zalnovio.board;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;

import com.altelix.bbackgammon.GameActivity2;
import com.altelix.bbackgammon.R;

/**
 * The win or lose dialog at the end of a match, with the level's totals from the statistics
 * ({games, wins}). OK starts a new match; Cancel, like backing out, leaves the screen.
 */
public class MatchResultTask implements Runnable {
    public final GamePresenter presenter;
    public final boolean won;
    public final int[] totals;

    public MatchResultTask(GamePresenter presenter, boolean won, int[] totals) {
        this.presenter = presenter;
        this.won = won;
        this.totals = totals;
    }

    @Override
    public void run() {
        // The dialog is built first and held final so that the button listeners below can close
        // it.
        final AlertDialog dialog = new AlertDialog.Builder(presenter.activity).create();
        View view = presenter.activity.getLayoutInflater().inflate(R.layout.dialog_win_message, null);
        final GameEngine engine = presenter.engine;
        ((TextView) view.findViewById(R.id.titleTextView)).setText(won ? "You win!" : "You lose!");
        ((TextView) view.findViewById(R.id.pointsTextView)).setText(engine.scores[0] + "   versus   " + engine.scores[1]);
        ((TextView) view.findViewById(R.id.levelNumberTextView)).setText(GameActivity2.difficultyName(engine.level));
        ((TextView) view.findViewById(R.id.totalWinsNumberTextView)).setText("" + totals[1]);
        ((TextView) view.findViewById(R.id.totalGamesNumberTextView)).setText("" + totals[0]);
        // Every call records a game, so totals[0] is at least 1.
        ((TextView) view.findViewById(R.id.winRateNumberTextView)).setText(Math.round(100f * totals[1] / totals[0]) + "%");
        // cancel(), unlike dismiss(), runs the cancel listener, so this button leaves the screen
        // the same way Back does.
        view.findViewById(R.id.cancelButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
            }
        });
        view.findViewById(R.id.OKButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // dismiss() does not run the cancel listener, so the activity stays open for the
                // next match.
                dialog.dismiss();
                // The new match is started on the engine's handler, not on the main thread that
                // runs this listener.
                engine.handler.post(new Runnable() {
                    @Override
                    public void run() {
                        engine.startMatch(true);
                    }
                });
            }
        });
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                presenter.activity.finish();
            }
        });
        // The inflated view replaces the dialog's standard content, so only the layout's own
        // buttons close it, apart from Back.
        dialog.setView(view);
        dialog.show();
    }
}
