package app.zalnovio.ai;

import app.graphics.GlColors;

public class ResetTurnTask implements Runnable {
    public final GameController gameState;

    public ResetTurnTask(GameController controller) {
        this.gameState = controller;
    }

    @Override
    public void run() {
        // The message is sent and the history cleared before the game-over check, so both paths
        // start with an empty history.
        this.gameState.sendMessage(new Message(11, null, null));
        this.gameState.startsFirst = false;
        this.gameState.ui.renderer.resignButton.color = GlColors.DISABLED;
        this.gameState.moveHistory.clear();
        if (this.gameState.rules.board.isGameOver()) {
            this.gameState.canAct = false;
            // terminalScore is negated and scores[1] gains it times the multiplier (-2 with
            // multiplier 4 gives 8). atLastRound is tested on scores[0] before the addition.
            int gameValue = -this.gameState.rules.board.terminalScore();
            this.gameState.ui.setTurnState(true, true, this.gameState.playerNames[0], gameValue, this.gameState.multiplier, this.gameState.scores);
            if (this.gameState.scores[0] == this.gameState.matchLength - 1) {
                this.gameState.atLastRound = true;
            }
            int[] scores = this.gameState.scores;
            scores[1] = scores[1] + gameValue * this.gameState.multiplier;
            return;
        }
        this.gameState.ui.renderer.boardReady = true;
        this.gameState.gameState = 2;
        // Only the host rolls and schedules the roll.
        if (this.gameState.isHost) {
            GameController.rollDice(this.gameState);
            GameController.scheduleRoll(this.gameState);
        }
    }
}
