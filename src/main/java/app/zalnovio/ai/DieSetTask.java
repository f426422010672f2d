/*
 * Starts a one-die roll animation on the GL thread. GameView.setOpponentDie queues it. ownRoll
 * picks the side: the left score marker and scores[0], or the right marker and scores[1]. It waits
 * like DiceOrderTask for a ready surface, no open dialog and an idle renderer, and otherwise
 * re-enters setOpponentDie through a DieSetRetry after 20 ms.
 */
package app.zalnovio.ai;

// ---------------------------------------------------------------------------
// DieSetTask — starts a single-die roll animation once the renderer is ready;
// retries every 20 ms otherwise.
// ---------------------------------------------------------------------------

public class DieSetTask implements Runnable {
    public final GameView owner;
    public final boolean ownRoll;
    public final int value;

    public DieSetTask(GameView owner, boolean ownRoll, int value) {
        this.owner = owner;
        this.ownRoll = ownRoll;
        this.value = value;
    }

    @Override
    public void run() {
        BoardRenderer renderer = owner.renderer;
        if (renderer.surfaceReady && !renderer.dialogOpen && renderer.isIdle()) {
            renderer.lastEventMs = System.currentTimeMillis();
            // The local player's roll also hides the roll control. Only the opponent's roll sets
            // canAct, so the controller is resumed on that path alone.
            if (ownRoll) {
                renderer.setRollEnabled(false, false);
                renderer.leftScoreMoving = true;
                renderer.scores[0] = value;
            } else {
                renderer.rightScoreMoving = true;
                renderer.scores[1] = value;
            }
            if (!ownRoll) {
                owner.match.canAct = true;
            }
        } else {
            owner.handler.postDelayed(new DieSetRetry(this), 20L);
        }
    }
}
