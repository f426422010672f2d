/*
 * Ends a move on a GameSession. It sends Message 11, clears firstPlayerWon and moveHistory, and
 * disables the resign sprite. A finished board is scored for points[0]. Otherwise it rolls the
 * dice, enters phase 7 and schedules the turn if a roll is pending.
 */
package app.zalnovio.ai;

import app.graphics.GlColors;

public class ResetStateTask implements Runnable {
    public final GameSession matchState;

    public ResetStateTask(GameSession game) {
        this.matchState = game;
    }

    @Override
    public void run() {
        this.matchState.sendMessage(new Message(11, null, null));
        this.matchState.firstPlayerWon = false;
        this.matchState.view.renderer.resignSprite.color = GlColors.DISABLED;
        this.matchState.moveHistory.clear();
        if (this.matchState.engine.board.isGameOver()) {
            this.matchState.canInteract = false;
            // terminalScore is negated, so a result of -2 with cubeValue 2 adds 4 to points[0].
            int gameValue = -this.matchState.engine.board.terminalScore();
            this.matchState.view.setGameState(true, true, this.matchState.playerNames[1], gameValue, this.matchState.cubeValue, this.matchState.points);
            // matchPoint is taken from points[1] before any score changes.
            if (this.matchState.points[1] == this.matchState.matchLength - 1) {
                this.matchState.matchPoint = true;
            }
            int[] points = this.matchState.points;
            points[0] = points[0] + gameValue * this.matchState.cubeValue;
            return;
        }
        this.matchState.view.renderer.boardReady = true;
        GameSession.rollDice(this.matchState);
        this.matchState.gamePhase = 7;
        if (this.matchState.pendingRoll) {
            GameSession.scheduleTurn(this.matchState);
        }
    }
}
