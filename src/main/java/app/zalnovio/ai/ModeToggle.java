/*
 * Turns roll mode on or off on the GL thread once the renderer is ready and idle, retrying through
 * ModeToggleRetry after 20 ms. Enabling copies moved into touchHandler.hasMoved, clears boardReady
 * and opens awaitingInput so the touch handler reacts. Disabling only updates the renderer.
 */
package app.zalnovio.ai;

public class ModeToggle implements Runnable {
    public final GameHost host;
    public final boolean enable;
    public final boolean moved;
    public ModeToggle(GameHost host, boolean enable, boolean moved) {
        this.host = host;
        this.enable = enable;
        this.moved = moved;
    }

    public void run() {
        if (!host.renderer.ready || !host.renderer.isIdle()) {
            this.host.handler.postDelayed(new ModeToggleRetry(this), 20);
            return;
        }

        if (enable) {
            if (!moved) {
                host.touchHandler.hasMoved = false;
            } else {
                host.touchHandler.hasMoved = true;
            }

            host.renderer.setRollMode(true, moved);
            host.renderer.boardReady = false;
            host.awaitingInput = true;
        } else {
            host.renderer.setRollMode(false, moved);
        }
    }

}
