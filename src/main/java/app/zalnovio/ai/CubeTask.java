package app.zalnovio.ai;

import app.graphics.GlColors;

// ---------------------------------------------------------------------------
// CubeTask — enables the roll for the local player (and re-enables board
// input) or shows the opponent's roll state; retries every 20 ms until the
// renderer is ready.
// ---------------------------------------------------------------------------

public class CubeTask implements Runnable {
    public final GameView a;
    public final boolean enabled;
    public final boolean animate;

    public CubeTask(GameView owner, boolean enabled, boolean animate) {
        this.a = owner;
        this.enabled = enabled;
        this.animate = animate;
    }

    @Override
    public void run() {
        if (a.renderer.surfaceReady && a.renderer.isIdle())
        {
            if (enabled)
            {
                // pendingAction follows animate, so the cube tap is armed only for an animated
                // enable.
                if (animate) {
                    a.touchHandler.pendingAction = true;
                } else {
                    a.touchHandler.pendingAction = false;
                }
                a.renderer.setRollEnabled(true, animate);
                a.renderer.resignButton.color = GlColors.WHITE;
                // Enabling the roll also lights resign and turns board input back on.
                a.renderer.boardReady = false;
                a.inputEnabled = true;
            } else
            {
                // Disabling changes only the roll button and leaves input and pendingAction as
                // they were.
                a.renderer.setRollEnabled(false, animate);
            }
        } else
        {
            a.handler.postDelayed(new CubeRetry(this), 20L);
        }
    }
}
