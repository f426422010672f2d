/*
 * Shows or hides the game-state panel on the GL thread. Showing waits for a ready, idle renderer
 * and more than 800 ms since overlayDrawTime, deferring through GameStateActionRetry in 20 ms
 * steps. Hiding calls setGameState with -1 values and null dice at once. show comes from the
 * turnChange argument and flag from offer.
 */
package app.zalnovio.ai;

public class GameStateAction implements Runnable {
    public final GameHost host;
    public final boolean show;
    public final boolean flag;
    public final String name;
    public final int value1;
    public final int value2;
    public final int[] dice;

    public GameStateAction(GameHost host, boolean turnChange, boolean offer, String name, int value1, int value2, int[] dice) {
        this.host = host;
        this.show = turnChange;
        this.flag = offer;
        this.name = name;
        this.value1 = value1;
        this.value2 = value2;
        this.dice = dice;
    }

    public void run() {
        if (show) {
            if (!host.renderer.ready || !host.renderer.isIdle() ||
                    System.currentTimeMillis() - host.renderer.overlayDrawTime <= 800) {
                this.host.handler.postDelayed(new GameStateActionRetry(this), 20);
                return;
            }

            host.renderer.setGameState(true, flag, name, value1, value2, dice);
        } else {
            host.renderer.setGameState(false, false, null, -1, -1, null);
        }
    }
}
