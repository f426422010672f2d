/*
 * Starts a turn on a GameController, branching on the board's ownTurn flag. On its own turn, a
 * host with an empty history fills moveHistory through chooseMove using both dice and applies it;
 * otherwise it plays the next stored move. On its own turn, a non-host only clears movePending,
 * and both paths re-enable action. Otherwise the task enters state 7 and highlights the legal
 * points.
 */
package app.zalnovio.ai;

import app.graphics.GlColors;

public class StartTask implements Runnable {
    @Override
    public void run() {
        if (owner.rules.board.ownTurn) {
            if (owner.isHost) {
                if (owner.moveHistory.isEmpty()) {
                    owner.movePending = false;
                    owner.rules.chooseMove(owner.moveHistory, owner.dice[0], owner.dice[1], 3);
                    owner.ui.applyMoves(owner.moveHistory, 0);
                } else {
                    owner.playNextMove();
                }
            } else {
                owner.movePending = false;
            }
            owner.canAct = true;
        } else {
            int[] availableMoves = GameController.collectMoves(owner);
            owner.gameState = 7;
            // The combos from both dice feed collectScoringTotals, which yields legalPoints.
            int[] combos = owner.rules.board.makeDiceCombo(owner.dice[0], owner.dice[1], availableMoves);
            owner.legalPoints = owner.rules.board.collectScoringTotals(owner.moveSequences, combos, availableMoves);
            owner.ui.highlightPoints(owner.legalPoints);
            // resignButton and undoButton may end up holding the same GlColors.WHITE array
            // reference, not copies.
            float[] selectedColor = (owner.ui.renderer.resignButton.color = GlColors.WHITE);
            // Undo shows the DISABLED color while there is no move history.
            if (owner.moveHistory.isEmpty()) {
                owner.ui.renderer.undoButton.color = GlColors.DISABLED;
            } else {
                owner.ui.renderer.undoButton.color = selectedColor;
            }
            owner.movePending = false;
        }
    }

    public final GameController owner;

    public StartTask(GameController controller) {
        this.owner = controller;
    }
}
