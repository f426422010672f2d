/*
 * Chooses which message to show for playerNames[0]; only the first path sets gameState 6.
 */
package app.zalnovio.ai;

public class StepTask implements Runnable {
    @Override
    public void run() {
        // Both must hold. First, scores[0] plus step times multiplier stays below matchLength
        // (4+1×2=6 < 7). Second, step is below estimateOutcome, which gets the dice only when
        // startsFirst.
        if (step * owner.multiplier + owner.scores[0] < owner.matchLength && step < owner.rules.estimateOutcome(owner.moveHistory, owner.startsFirst ? owner.dice : null)) {
            owner.ui.renderer.boardReady = false;
            owner.gameState = 6;
            owner.ui.showMessage(true, owner.playerNames[0], false);
        } else {
            owner.ui.renderer.boardReady = false;
            owner.ui.showMessage(true, owner.playerNames[0], true);
        }
    }

    public final int step;
    public final GameController owner;

    public StepTask(GameController c, int i) {
        this.owner = c;
        this.step = i;
    }
}
