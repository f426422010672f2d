/*
 * Runs the same reset on a GameController with the score indices swapped. It sends Message 11,
 * clears startsFirst and moveHistory, and disables the resign button. A finished board sets
 * atLastRound from scores[0], then adds the negated terminalScore times multiplier to scores[1].
 * Otherwise gameState becomes 2.
 */
package app.zalnovio.ai;

import app.graphics.GlColors;

public class ResetTurnTask implements Runnable {
    public final GameController controller;

    public ResetTurnTask(GameController controller) {
        this.controller = controller;
    }

    @Override
    public void run() {
        this.controller.sendMessage(new Message(11, null, null));
        this.controller.startsFirst = false;
        this.controller.ui.renderer.resignButton.color = GlColors.DISABLED;
        this.controller.moveHistory.clear();
        if (this.controller.rules.board.isGameOver()) {
            this.controller.canAct = false;
            // Example: a terminalScore of -1 with multiplier 4 adds 4 to scores[1].
            int gameValue = -this.controller.rules.board.terminalScore();
            this.controller.ui.setTurnState(true, true, this.controller.playerNames[0], gameValue, this.controller.multiplier, this.controller.scores);
            if (this.controller.scores[0] == this.controller.matchLength - 1) {
                this.controller.atLastRound = true;
            }
            int[] scores = this.controller.scores;
            scores[1] = scores[1] + gameValue * this.controller.multiplier;
            return;
        }
        this.controller.ui.renderer.boardReady = true;
        this.controller.gameState = 2;
        // Only the host rolls and schedules the roll; the board is unlocked on both sides.
        if (this.controller.isHost) {
            GameController.rollDice(this.controller);
            GameController.scheduleRoll(this.controller);
        }
    }
}
