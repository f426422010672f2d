/*
 * Shows or hides the turn message on the GL thread. Showing waits for a ready, idle renderer and
 * more than 800 ms since overlayDrawTime, retrying through ResultActionRetry every 20 ms. Hiding
 * passes null and -1 at once and never waits.
 */
package app.zalnovio.ai;

public class ResultAction implements Runnable {
    public final GameHost host;
    public final boolean turnChange;
    public final String name;
    public final int direction;

    public ResultAction(GameHost host, boolean turnChange, String name, int direction) {
        this.host = host;
        this.turnChange = turnChange;
        this.name = name;
        this.direction = direction;
    }

    public void run() {
        if (turnChange) {
            if (!host.renderer.ready || !host.renderer.isIdle() ||
                    System.currentTimeMillis() - host.renderer.overlayDrawTime <= 800) {
                this.host.handler.postDelayed(new ResultActionRetry(this), 20);
                return;
            }

            host.renderer.setTurnMessage(true, name, direction);
        } else {
            host.renderer.setTurnMessage(false, null, -1);
        }
    }
}
