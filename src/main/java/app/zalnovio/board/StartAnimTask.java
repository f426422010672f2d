/*
 * Locks input and hides the round result, then posts a RollCheckTask to the engine's handler, so
 * the roll check runs after this task.
 */
package app.zalnovio.board;

public class StartAnimTask implements Runnable {

    public final GamePresenter owner;

    public StartAnimTask(GamePresenter owner) { this.owner = owner; }

    @Override
    public void run() {
        owner.inputEnabled = false;
        owner.renderer.showRoundResult(false, false, null, -1, -1, null);
        owner.engine.handler.post(new RollCheckTask(owner.engine));
    }
}
