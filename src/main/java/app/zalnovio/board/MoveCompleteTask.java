package app.zalnovio.board;

import app.graphics.GlColors;

public class MoveCompleteTask implements Runnable {

    public final GameEngine owner;

    public MoveCompleteTask(GameEngine owner) { this.owner = owner; }

    @Override
    public void run() {
        owner.openingRoll = false;
        owner.presenter.renderer.resignButton.color = GlColors.WHITE;

        // The selection is read before moveHistory is cleared, then reported with codes 2 and 7.
        int[] currentMoves = owner.getExpandedMoves();
        owner.moveHistory.clear();
        owner.reportEvent(2, 7, currentMoves);

        if (owner.board.board.isGameOver()) {
            // Handle game over
            int roundScore = -owner.board.board.terminalScore();
            // The result is shown with the scores as they were before this round's points are
            // added.
            owner.presenter.showRoundResult(true, true, owner.playerNames[1], roundScore, owner.currentStake, owner.scores);
             // postCrawford depends on scores[1] before any update. Example: target 5 and
             // scores[1] 4 sets it. Round score 2 at stake 2 then adds 4 to scores[0].
             if (owner.scores[1] == owner.winningScore - 1)
                 owner.postCrawford = true;
            owner.scores[0] = roundScore * owner.currentStake + owner.scores[0];

        }
        else {
            // Start next turn by rolling dice
            owner.presenter.renderer.spinnerEnabled = true;
            // The dice are rolled and phase set to 7 before postRoll is called.
            GameEngine.rollDice(owner);
            owner.phase = 7;
            GameEngine.postRoll(owner);
        }
    }
}
