/*
 * Polls the renderer until it is idle, then starts the pending move; each busy check schedules a
 * fresh task.
 */
package app.zalnovio.board;

public class RedrawLoopTask implements Runnable {

    public final GamePresenter owner;

    public RedrawLoopTask(GamePresenter owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        if (owner.renderer.isIdle()) {
            owner.renderer.beginPendingMove();
        }
        else {
            // Check again after a short delay
            Runnable task = new Runnable() {
                @Override
                public void run() {
                    owner.surfaceView.queueEvent(new RedrawLoopTask(owner));
                }
            };
            // Each retry waits 20 ms on mainHandler and then returns through the surface view's
            // event queue, so isIdle is always checked there.
            owner.mainHandler.postDelayed(task, 20);
        }
    }
}
