package app.zalnovio.ai;

public class StartTimerAltTask implements Runnable {
    public final GameHost view;

    public StartTimerAltTask(GameHost boardView) {
        this.view = boardView;
    }

    @Override
    public void run() {
        HostBoardRenderer renderer = view.renderer;
        // Same as StartTimerTask for GameHost: the animation time base is taken now and
        // awaitingInput is set.
        renderer.animStartMs = System.currentTimeMillis();
        renderer.resignAnimating = true;
        view.awaitingInput = true;
    }
}
