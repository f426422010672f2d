/*
 * Runs on the GL thread after GameView.setCubeState queues it. Once the renderer's surface is
 * ready and idle, it either gives the local player the roll control, with input handed back, or
 * turns the roll control off. If the renderer is not ready, it posts a CubeRetry to the
 * main-thread handler after 20 ms. That retry calls setCubeState again, which queues a new
 * CubeTask carrying the same enabled and animate values, so a delayed request still applies what
 * was first asked.
 */
package app.zalnovio.ai;

import app.graphics.GlColors;

// ---------------------------------------------------------------------------
// CubeTask — enables the roll for the local player (and re-enables board
// input) or shows the opponent's roll state; retries every 20 ms until the
// renderer is ready.
// ---------------------------------------------------------------------------

public class CubeTask implements Runnable {
    public final GameView owner;
    public final boolean enabled;
    public final boolean animate;

    public CubeTask(GameView owner, boolean enabled, boolean animate) {
        this.owner = owner;
        this.enabled = enabled;
        this.animate = animate;
    }

    @Override
    public void run() {
        // Both checks must pass in the same run; being ready but busy still takes the retry path.
        if (owner.renderer.surfaceReady && owner.renderer.isIdle())
        {
            if (enabled)
            {
                // pendingAction copies animate. TouchHandler acts on a release over the doubling
                // cube only while this flag is true, so an animated enable also arms the cube tap
                // and a plain enable disarms it.
                if (animate) {
                    owner.touchHandler.pendingAction = true;
                } else {
                    owner.touchHandler.pendingAction = false;
                }
                owner.renderer.setRollEnabled(true, animate);
                owner.renderer.resignButton.color = GlColors.WHITE;
                // boardReady is cleared and inputEnabled set in the same step, as TouchHandler's
                // dragMode branch does when it hands the roll to the player.
                owner.renderer.boardReady = false;
                owner.inputEnabled = true;
            } else
            {
                // Disabling changes only the roll control; input, pendingAction and the resign
                // tint are left as they were.
                owner.renderer.setRollEnabled(false, animate);
            }
        } else
        {
            owner.handler.postDelayed(new CubeRetry(this), 20L);
        }
    }
}
