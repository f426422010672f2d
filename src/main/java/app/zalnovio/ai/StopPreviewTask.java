/*
 * Clears input and the game-state display, then posts MoveStartTask on the session's handler
 * instead of running it inline.
 */
package app.zalnovio.ai;

public class StopPreviewTask implements Runnable {
    @Override
    public void run() {
        owner.awaitingInput = false;
        owner.renderer.setGameState(false, false, null, -1, -1, null);
        owner.session.handler.post(new MoveStartTask(owner.session));
    }

    public final GameHost owner;

    public StopPreviewTask(GameHost h) {
        this.owner = h;
    }
}
