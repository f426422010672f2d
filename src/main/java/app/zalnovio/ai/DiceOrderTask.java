/*
 * Starts a two-dice roll animation on the GL thread. GameView.setDiceOrder queues it with its own
 * two-element copy of the dice. When the surface is ready, no dialog is open and the renderer is
 * idle, it stamps lastEventMs, hides the roll control and the current dice, stores the new values
 * and raises the intro or outro rolling flag. Otherwise a DiceOrderRetry re-enters setDiceOrder
 * from the main handler after 20 ms, which queues a fresh task.
 */
package app.zalnovio.ai;

// ---------------------------------------------------------------------------
// DiceOrderTask — starts the dice roll animation with the given dice once the
// renderer is ready; retries every 20 ms otherwise.
// ---------------------------------------------------------------------------

public class DiceOrderTask implements Runnable {
    public final GameView owner;
    public final boolean intro;
    public final int[] dice;

    public DiceOrderTask(GameView owner, boolean intro, int[] dice) {
        this.owner = owner;
        this.intro = intro;
        this.dice = dice;
    }

    @Override
    public void run() {
        BoardRenderer renderer = owner.renderer;
        // Unlike CubeTask, this also waits until any open dialog has closed.
        if (renderer.surfaceReady && !renderer.dialogOpen && renderer.isIdle()) {
            renderer.lastEventMs = System.currentTimeMillis();
            renderer.setRollEnabled(false, false);
            renderer.setDiceState(false, false, null, null);
            // The array is kept by reference; it is the copy made in setDiceOrder, so the caller
            // cannot change it later.
            renderer.diceValues = dice;
            if (intro)
                renderer.introRolling = true;
            else
                renderer.outroRolling = true;
            // Only the non-intro roll lets the controller continue at once; an intro roll leaves
            // canAct untouched.
            if (!intro) {
                owner.match.canAct = true;
            }
        } else {
            owner.handler.postDelayed(new DiceOrderRetry(this), 20L);
        }
    }
}
