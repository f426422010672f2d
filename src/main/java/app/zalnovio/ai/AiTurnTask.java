/*
 * Decides one computer step on a GameController. If rules.gameOutcome() exceeds pendingPoint, it
 * records that value, sets gameState 11 and announces it with playerNames[0]. Otherwise it makes a
 * yes/no cube decision from the scores, the multiplier and the engine's board evaluations. A yes
 * sets gameState 12 and turnPhase 3. A no unlocks the board, sets gameState 9 and shows the dice.
 */
package app.zalnovio.ai;

public class AiTurnTask implements Runnable {
    public final GameController controller;

    public AiTurnTask(GameController controller) {
        this.controller = controller;
    }

    @Override
    public void run() {
        boolean shouldAcceptDouble;

        int gammonWinValue = this.controller.rules.gameOutcome();
        // The comparison is strict, so an outcome equal to pendingPoint falls through to the cube
        // decision. This early branch also skips the final step, so neither gameState 12 nor 9 is
        // set.
        if (gammonWinValue > this.controller.pendingPoint) {
            final GameView view = this.controller.ui;
            view.renderer.boardReady = false;
            this.controller.gameState = 11;
            this.controller.pendingPoint = gammonWinValue;
            view.showStatus(true, this.controller.playerNames[0], gammonWinValue);
        } else {
            if (this.controller.cubeEnabled) {
                int turnPhase = this.controller.turnPhase;
                // All three must hold. With matchLength 7 and multiplier 2, a scores[0] of 4 gives
                // 6 and passes, while 5 gives 7 and fails.
                if ((turnPhase == 1 || turnPhase == 5) && (this.controller.atLastRound || this.controller.scores[1] != this.controller.matchLength - 1) && this.controller.scores[0] + this.controller.multiplier < this.controller.matchLength) {
                    // Example: matchLength 7, multiplier 2 and scores[1] 5 give 7, so the answer
                    // is yes without asking the engine.
                    if (this.controller.scores[1] + this.controller.multiplier >= this.controller.matchLength) {
                        // scores[1] already reaches the match length at the current cube value
                        shouldAcceptDouble = true;
                    } else if (this.controller.rules.board.isRace()) {
                        // Thresholds are a simulated win rate above 0.69 in a race and a
                        // network value above 0.63 otherwise. Either is overridden when
                        // opponentCounts[0] is zero or less and the value is at least 1.1.
                        shouldAcceptDouble = this.controller.rules.simulateWinRate() > 0.69;
                        // Here the veto compares the network value with 1.1, not the simulated
                        // rate. Because of &&, evaluate only runs once the rate has passed and
                        // opponentCounts[0] is at most zero.
                        if (shouldAcceptDouble && this.controller.rules.board.opponentCounts[0] <= 0 && !(this.controller.rules.network.evaluate(this.controller.rules.board) < 1.1)) {
                            shouldAcceptDouble = false;
                        }
                    } else {
                        double equity = this.controller.rules.network.evaluate(this.controller.rules.board);
                        shouldAcceptDouble = equity > 0.63;
                        if (shouldAcceptDouble && this.controller.rules.board.opponentCounts[0] <= 0 && !(equity < 1.1)) {
                            shouldAcceptDouble = false;
                        }
                    }
                } else {
                    shouldAcceptDouble = false;
                }
            } else {
                shouldAcceptDouble = false;
            }

            if (shouldAcceptDouble) {
                final GameView view = this.controller.ui;
                view.renderer.boardReady = false;
                this.controller.gameState = 12;
                this.controller.turnPhase = 3;
                // The cube is shown at twice the multiplier, e.g. 4 for 2. The multiplier field
                // itself is not changed here.
                view.moveChecker(this.controller.multiplier * 2, 3);
            } else {
                final GameView view = this.controller.ui;
                view.renderer.boardReady = true;
                this.controller.gameState = 9;
                view.setDiceOrder(false, this.controller.dice);
            }
        }
    }
}
