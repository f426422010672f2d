/*
 * Chooses what follows a finished move on a GameSession. When the first moveHistory entry has type
 * 2, it compares the steps taken with the length of the first possible move. Equal lengths queue
 * StartTimerAltTask. Otherwise it sets phase 5, recomputes legalMoves from the dice and steps and
 * highlights them. Any other first type finishes the turn if a roll is pending and re-enables
 * interaction.
 */
package app.zalnovio.ai;

import app.coeffs.DiceSolver;
import app.graphics.GlColors;

/**
 * Same turn-end check as TurnEndTask, for GameSession.
 */
public class BoardCheckTask implements Runnable {
    public final GameSession matchState;

    public BoardCheckTask(GameSession game) {
        this.matchState = game;
    }

    @Override
    public void run() {
        // Nothing runs while a move is still in progress.
        if (this.matchState.isMoving) {
            return;
        }

        // get(0) throws on an empty list, so moveHistory must hold at least one entry here.
        int firstMoveType = this.matchState.moveHistory.get(0)[0];
        if (firstMoveType == 2) {
            this.matchState.view.renderer.undoSprite.color = GlColors.WHITE;
            int[] steps = GameSession.collectMoveSteps(this.matchState);
            if (steps.length == this.matchState.possibleMoves.get(0).length) {
                final GameHost view = this.matchState.view;
                view.surfaceView.queueEvent(new StartTimerAltTask(view));
            } else {
                this.matchState.gamePhase = 5;
                DiceSolver.Board board = this.matchState.engine.board;
                int[] dice = this.matchState.dice;
                int[] combo = board.makeDiceCombo(dice[0], dice[1], steps);
                this.matchState.legalMoves = this.matchState.engine.board.collectScoringTotals(this.matchState.possibleMoves, combo, steps);
                this.matchState.view.applyHoldSelection(this.matchState.legalMoves);
            }
        } else {
            if (this.matchState.pendingRoll) {
                this.matchState.finishTurn();
            }
            this.matchState.canInteract = true;
        }
    }
}
