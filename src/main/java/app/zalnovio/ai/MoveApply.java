/*
 * Starts the two-dice roll animation on the GL thread once the renderer is ready, idle and showing
 * no dialog, otherwise retrying through MoveApplyRetry after 20 ms. It leaves roll mode, clears
 * the dice highlights and stores dice as currentDice. isPlayer picks which animation flag is
 * raised, and only the false case reopens session interaction.
 */
package app.zalnovio.ai;

public class MoveApply implements Runnable {
    public final GameHost host;
    public final boolean isPlayer;
    public final int[] dice;

    public MoveApply(GameHost host, boolean isPlayer, int[] dice) {
        this.host = host;
        this.isPlayer = isPlayer;
        this.dice = dice;
    }

    public void run() {
        if (!host.renderer.ready || host.renderer.dialogShown || !host.renderer.isIdle()) {
            this.host.handler.postDelayed(new MoveApplyRetry(this), 20);
            return;
        }

        HostBoardRenderer renderer = host.renderer;
        renderer.turnStartTime = System.currentTimeMillis();
        renderer.setRollMode(false, false);
        renderer.setDiceHighlight(false, false, null, null);
        renderer.currentDice = dice;
        if (isPlayer) {
            renderer.rollAnimating = true;
        } else {
            renderer.rollAnimating2 = true;
        }
        if (!isPlayer) {
            host.session.canInteract = true;
        }
    }
}
