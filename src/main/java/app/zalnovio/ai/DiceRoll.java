/*
 * Starts one die's roll animation on the GL thread once the renderer is ready, idle and showing no
 * dialog; otherwise DiceRollRetry re-queues it through setDiceValue after 20 ms. With playerDie
 * true it also leaves roll mode and stores the value in dieResults[0]. With false it uses
 * dieResults[1] and reopens session interaction.
 */
package app.zalnovio.ai;

public class DiceRoll implements Runnable {
    public final GameHost host;
    public final boolean playerDie;
    public final int value;

    public DiceRoll(GameHost host, boolean playerDie, int value) {
        this.host = host;
        this.playerDie = playerDie;
        this.value = value;
    }

    public void run() {
        if (!host.renderer.ready || host.renderer.dialogShown || !host.renderer.isIdle()) {
            this.host.handler.postDelayed(new DiceRollRetry(this), 20);
            return;
        }

        HostBoardRenderer renderer = host.renderer;
        renderer.turnStartTime = System.currentTimeMillis();
        if (playerDie) {
            renderer.setRollMode(false, false);
            renderer.player1Animating = true;
            renderer.dieResults[0] = value;
        } else {
            renderer.player2Animating = true;
            renderer.dieResults[1] = value;
        }
        if (!playerDie) {
            host.session.canInteract = true;
        }
    }
}
