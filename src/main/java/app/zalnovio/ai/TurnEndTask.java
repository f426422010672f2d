package app.zalnovio.ai;

import app.coeffs.DiceSolver;
import app.graphics.GlColors;

public class TurnEndTask implements Runnable {
    public final GameController gameState;

    public TurnEndTask(GameController controller) {
        this.gameState = controller;
    }

    @Override
    public void run() {
        // Skipped entirely while a move is pending.
        if (this.gameState.movePending) {
            return;
        }

        // moveHistory must be non-empty here, or get(0) throws.
        int firstMoveType = this.gameState.moveHistory.get(0)[0];
        if (firstMoveType == 2) {
            this.gameState.ui.renderer.undoButton.color = GlColors.WHITE;
            int[] moves = GameController.collectMoves(this.gameState);
            // All steps of the first sequence are used, so the renderer's timed animation starts
            // on the surface view's queue.
            if (moves.length == this.gameState.moveSequences.get(0).length) {
                final GameView view = this.gameState.ui;
                view.surfaceView.queueEvent(new StartTimerTask(view));
            } else {
                // Steps remain, so the legal points are rebuilt from the dice and the steps
                // already taken, then highlighted.
                this.gameState.gameState = 7;
                DiceSolver.Board board = this.gameState.rules.board;
                int[] dice = this.gameState.dice;
                int[] combo = board.makeDiceCombo(dice[0], dice[1], moves);
                this.gameState.legalPoints = this.gameState.rules.board.collectScoringTotals(this.gameState.moveSequences, combo, moves);
                this.gameState.ui.highlightPoints(this.gameState.legalPoints);
            }
        } else {
            // Only the host calls finishTurn. Both sides regain canAct.
            if (this.gameState.isHost) {
                this.gameState.finishTurn();
            }
            this.gameState.canAct = true;
        }
    }
}
