/*
 * Handles the end of a move step unless inputLock is set: a turn whose first history tag is not 2
 * goes to MoveAnimTask, otherwise the dice that are left decide what is highlighted next.
 */
package app.zalnovio.board;

import app.graphics.GlColors;

public class TouchEventTask implements Runnable {

    public final GameEngine owner;

    public TouchEventTask(GameEngine owner) { this.owner = owner; }

    @Override
    public void run() {

        // Nothing to do while busy
        if (owner.inputLock) return;

        // moveHistory must hold at least one entry here.
        if (owner.moveHistory.get(0)[0] != 2) {
            owner.handler.post(new MoveAnimTask(owner));
        }
        else {
            owner.presenter.renderer.undoButton.color = GlColors.WHITE;
            int[] currentMoves = owner.getExpandedMoves();

            // When as many moves are made as the first entry of turnMoves holds, a ClearTimerTask
            // is queued; otherwise phase 5 highlights the legalSources computed from the dice that
            // are left.
            if (currentMoves.length == owner.turnMoves.get(0).length) {
                owner.presenter.surfaceView.queueEvent(new ClearTimerTask(owner.presenter));
            }
            else {
                owner.phase = 5;
                int[] remainingDice = owner.board.board.makeDiceCombo(owner.dice[0], owner.dice[1], currentMoves);
                owner.legalSources = owner.board.board.collectScoringTotals(owner.turnMoves, remainingDice, currentMoves);
                owner.presenter.highlightCells(owner.legalSources);
            }
        }
    }
}
