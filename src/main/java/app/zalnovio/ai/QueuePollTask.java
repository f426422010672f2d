/*
 * Starts the renderer's next queued move as soon as it is idle; while it is busy, this task
 * re-queues itself onto the GL surface every 20 ms through the view's handler.
 */
package app.zalnovio.ai;

public class QueuePollTask implements Runnable {
    public final GameHost view;

    public QueuePollTask(GameHost v) {
        view = v;
    }

    @Override
    public void run() {
        if (view.renderer.isIdle()) {
            view.renderer.animateNextMove();
        } else {
            view.handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    view.surfaceView.queueEvent(new QueuePollTask(view));
                }
            }, 20);
        }
    }
}
