/*
 * Clears boardReady. If canOfferDouble allows it, enters state 6 and calls moveChecker with double
 * the multiplier (4 becomes 8); otherwise enters state 3 with moveChecker(64, 1).
 */
package app.zalnovio.ai;

public class FocusTask implements Runnable {
    @Override
    public void run() {
        owner.ui.renderer.boardReady = false;
        if (GameController.canOfferDouble(owner)) {
            owner.gameState = 6;
            owner.ui.moveChecker(owner.multiplier * 2, 5);
        } else {
            owner.gameState = 3;
            owner.ui.moveChecker(64, 1);
        }
    }

    public final GameController owner;

    public FocusTask(GameController c) {
        this.owner = c;
    }
}
