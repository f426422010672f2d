/*
 * Starts the next game of a GameSession in phase 1, unless either side's points have reached
 * matchLength. In that case it disables the undo and resign sprites and the roll control, and
 * posts WinDialogTask instead of calling resetGame.
 */
package app.zalnovio.ai;

import app.graphics.GlColors;

public class MoveStartTask implements Runnable {
    public final GameSession matchState;

    public MoveStartTask(GameSession game) {
        this.matchState = game;
    }

    @Override
    public void run() {
        this.matchState.gamePhase = 1;
        if (this.matchState.points[0] >= this.matchState.matchLength || this.matchState.points[1] >= this.matchState.matchLength) {
            final GameHost view = this.matchState.view;
            view.renderer.undoSprite.color = GlColors.DISABLED;
            view.renderer.resignSprite.color = GlColors.DISABLED;
            view.renderer.setRollMode(false, false);
            final int[] points = view.session.points;
            // The win flag is points[0] > points[1], so a tie passes false.
            view.handler.post(new WinDialogTask(view, points[0] > points[1]));
            this.matchState.canInteract = true;
            return;
        }
        this.matchState.resetGame(false);
    }
}
