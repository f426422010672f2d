package app.zalnovio.ai;

public class RetryTask implements Runnable {
    @Override
    public void run() {
        if (!host.renderer.isIdle()) {
            // Try again on the GL thread after a short delay until the renderer is idle.
            host.handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    host.surfaceView.queueEvent(new RetryTask(host));
                }
            }, 20L);
        } else {
            // Reached only once isIdle returns true, so the replay never starts while the renderer
            // is busy.
            host.renderer.replayPreviousMove();
        }
    }

    public final GameView host;

    public RetryTask(GameView h) {
        this.host = h;
    }
}
