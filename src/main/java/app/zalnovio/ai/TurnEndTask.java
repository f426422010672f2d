/*
 * Chooses what follows a finished move on a GameController. When the first moveHistory entry has
 * type 2 and the moves taken match the length of the first sequence, it queues StartTimerTask.
 * With type 2 and any other length, it sets gameState 7 and highlights legalPoints recomputed from
 * the dice and moves. Any other type lets the host finish the turn and sets canAct.
 */
package app.zalnovio.ai;

import app.coeffs.DiceSolver;
import app.graphics.GlColors;

public class TurnEndTask implements Runnable {
    public final GameController controller;

    public TurnEndTask(GameController controller) {
        this.controller = controller;
    }

    @Override
    public void run() {
        // Nothing runs while a move is still pending.
        if (this.controller.movePending) {
            return;
        }

        // get(0) throws on an empty list, so moveHistory needs at least one entry here.
        int firstMoveType = this.controller.moveHistory.get(0)[0];
        if (firstMoveType == 2) {
            this.controller.ui.renderer.undoButton.color = GlColors.WHITE;
            int[] moves = GameController.collectMoves(this.controller);
            if (moves.length == this.controller.moveSequences.get(0).length) {
                final GameView view = this.controller.ui;
                view.surfaceView.queueEvent(new StartTimerTask(view));
            } else {
                this.controller.gameState = 7;
                DiceSolver.Board board = this.controller.rules.board;
                int[] dice = this.controller.dice;
                int[] combo = board.makeDiceCombo(dice[0], dice[1], moves);
                this.controller.legalPoints = this.controller.rules.board.collectScoringTotals(this.controller.moveSequences, combo, moves);
                this.controller.ui.highlightPoints(this.controller.legalPoints);
            }
        } else {
            if (this.controller.isHost) {
                this.controller.finishTurn();
            }
            this.controller.canAct = true;
        }
    }
}
