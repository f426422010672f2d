/*
 * Ends the current turn: it reports the expanded moves with codes 1 and 7, then either scores the
 * finished round into scores[1] or rolls the dice for the next turn.
 */
package app.zalnovio.board;

import app.graphics.GlColors;

public class MoveAnimTask implements Runnable {

    public final GameEngine owner;

    public MoveAnimTask(GameEngine owner) { this.owner = owner; }

    @Override
    public void run() {
        // Get moves made in this turn and report them
        int[] currentMoves = owner.getExpandedMoves();
        owner.moveHistory.clear();
        owner.reportEvent(1, 7, currentMoves);

        if (owner.board.board.isGameOver()) {
            // Handle game over
            int roundScore = owner.board.board.terminalScore();
            owner.presenter.showRoundResult(true, false, owner.playerNames[1], roundScore, owner.currentStake, owner.scores);
             if (owner.scores[0] == owner.winningScore - 1)
                 owner.postCrawford = true;
            owner.scores[1] = roundScore * owner.currentStake + owner.scores[1];
        }
        else {
            owner.presenter.renderer.spinnerEnabled = false;
            GameEngine.rollDice(owner);
            owner.phase = 4;
            // Phase 7 with the dice shown is chosen only when doubling is not allowed and no move
            // exists; otherwise phase 4 stands and the roll button appears.
            if (!owner.isDoubleAllowed() && !owner.board.board.hasAnyMove()) {
                owner.presenter.showRollDice(true, owner.dice);
                owner.phase = 7;
            }
            else {
                owner.presenter.renderer.resignButton.color = GlColors.WHITE;
                owner.presenter.showRollButton(true, true);
            }
        }
    }
}
