/*
 * Sets pendingRoll on a GameSession and advances it from its current phase, after queuing a
 * snapshot to ScoreUpdateTask. Phase 3 shows dice[1] and phase 7 schedules the turn. Phase 8 picks
 * or applies a move, and phases 11 and 12 decide on the cube. Any other phase does nothing more.
 */
package app.zalnovio.ai;

public class TurnDispatchTask implements Runnable {
    public final GameSession matchState;

    public TurnDispatchTask(GameSession game) {
        this.matchState = game;
    }

    @Override
    public void run() {
        this.matchState.pendingRoll = true;
        // The suffix is appended on every run. The copies below hand ScoreUpdateTask a snapshot of
        // the names and points.
        this.matchState.playerNames[1] = this.matchState.playerNames[1] + "(CPU)";
        GameHost view = this.matchState.view;
        String[] names = this.matchState.playerNames;
        int[] points = this.matchState.points;
        String[] namesCopy = {names[0], names[1]};
        int[] pointsCopy = {points[0], points[1]};
        view.surfaceView.queueEvent(new ScoreUpdateTask(view, namesCopy, pointsCopy));
        if (this.matchState.gamePhase != 3) {
            if (this.matchState.gamePhase == 7) {
                GameSession.scheduleTurn(this.matchState);
                return;
            }
            if (this.matchState.gamePhase != 8) {
                if (this.matchState.gamePhase == 11) {
                    this.matchState.view.renderer.boardReady = false;
                    // Both must hold to enter phase 4 and offer with false. First, cubeValue times
                    // gameNumber plus points[1] must stay below matchLength; cube 2, gameNumber 1
                    // and points[1] 4 give 6, below 7. Second, gameNumber must be below the engine
                    // estimate, which gets dice only when firstPlayerWon.
                    if (this.matchState.cubeValue * this.matchState.gameNumber + this.matchState.points[1] < this.matchState.matchLength && this.matchState.gameNumber < this.matchState.engine.estimateOutcome(this.matchState.moveHistory, this.matchState.firstPlayerWon ? this.matchState.dice : null)) {
                        this.matchState.gamePhase = 4;
                        view.setDoubleOffer(true, this.matchState.playerNames[1], false);
                        return;
                    }
                    view.setDoubleOffer(true, this.matchState.playerNames[1], true);
                    return;
                }
                if (this.matchState.gamePhase == 12) {
                    this.matchState.view.renderer.boardReady = false;
                    if (GameSession.shouldDouble(this.matchState)) {
                        this.matchState.gamePhase = 4;
                        view.applyDieMove(this.matchState.cubeValue * 2, 5);
                        return;
                    }
                    this.matchState.gamePhase = 1;
                    // When shouldDouble is false, the phase returns to 1 and applyDieMove gets 64
                    // with mode 1.
                    view.applyDieMove(64, 1);
                    return;
                }
                return;
            }
            // An empty history is filled by the engine for the current dice. If it stays empty,
            // finishTurn runs on matchState.handler after 700 ms. A non-empty history is applied
            // as the opponent's move.
            if (this.matchState.moveHistory.isEmpty()) {
                this.matchState.engine.chooseMove(this.matchState.moveHistory, this.matchState.dice[0], this.matchState.dice[1], 3);
                if (!this.matchState.moveHistory.isEmpty()) {
                    view.queueMoves(this.matchState.moveHistory, 0);
                    return;
                } else {
                    this.matchState.handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            TurnDispatchTask.this.matchState.finishTurn();
                        }
                    }, 700L);
                    return;
                }
            }
            this.matchState.applyOpponentMove();
            return;
        }
        view.setDiceValue(false, this.matchState.dice[1]);
    }
}
