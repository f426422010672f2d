package app.zalnovio.ai;

/**
 * Same decision as AiTurnTask on GameSession with the score indices swapped: points[1] is held
 * under the cube and points[0] triggers the automatic true.
 */
public class AiTurnAltTask implements Runnable {
    public final GameSession matchState;

    public AiTurnAltTask(GameSession game) {
        this.matchState = game;
    }

    @Override
    public void run() {
        boolean shouldAcceptDouble;

        int gammonWinValue = this.matchState.engine.gameOutcome();
        // A higher outcome value is stored in pendingOffer and shown for playerNames[1], and the
        // cube logic is skipped.
        if (gammonWinValue > this.matchState.pendingOffer) {
            final GameHost view = this.matchState.view;
            view.renderer.boardReady = false;
            this.matchState.gamePhase = 9;
            this.matchState.pendingOffer = gammonWinValue;
            view.setTurnMessage(true, this.matchState.playerNames[1], gammonWinValue);
            return;
        } else if (this.matchState.doublingEnabled) {
            int cubeMode = this.matchState.cubeMode;
            // Cube mode must be 1 or 5. When points[0] is one short of matchLength, a cube move
            // needs matchPoint. Example: match 5, cube 2, points[1] 2 gives 4 < 5, so it passes.
            if ((cubeMode == 1 || cubeMode == 5) && (this.matchState.matchPoint || this.matchState.points[0] != this.matchState.matchLength - 1) && this.matchState.points[1] + this.matchState.cubeValue < this.matchState.matchLength) {

                if (this.matchState.points[0] + this.matchState.cubeValue >= this.matchState.matchLength) {
                    // points[0] already reaches the match length at the current cube value
                    shouldAcceptDouble = true;
                } else if (this.matchState.engine.board.isRace()) {
                    // Same thresholds as AiTurnTask: 0.69 on the simulation and 0.63 on the
                    // network value, vetoed when opponentCounts[0] is zero or less and the
                    // value is at least 1.1.
                    shouldAcceptDouble = this.matchState.engine.simulateWinRate() > 0.69;
                    if (shouldAcceptDouble && this.matchState.engine.board.opponentCounts[0] <= 0 && !(this.matchState.engine.network.evaluate(this.matchState.engine.board) < 1.1)) {
                        shouldAcceptDouble = false;
                    }
                } else {
                    double equity = this.matchState.engine.network.evaluate(this.matchState.engine.board);
                    shouldAcceptDouble = equity > 0.63;
                    if (shouldAcceptDouble && this.matchState.engine.board.opponentCounts[0] <= 0 && !(equity < 1.1)) {
                        shouldAcceptDouble = false;
                    }
                }
            } else {
                shouldAcceptDouble = false;
            }
        } else {
            shouldAcceptDouble = false;
        }

        // True gives phase 10, cube mode 3 and the cube drawn at double. False gives phase 7 with
        // the dice shown.
        if (shouldAcceptDouble) {
            final GameHost view = this.matchState.view;
            view.renderer.boardReady = false;
            this.matchState.gamePhase = 10;
            this.matchState.cubeMode = 3;
            view.applyDieMove(this.matchState.cubeValue * 2, 3);
        } else {
            final GameHost view = this.matchState.view;
            view.renderer.boardReady = true;
            this.matchState.gamePhase = 7;
            view.setDiceSet(false, this.matchState.dice);
        }
    }
}
