package app.zalnovio.board;

/**
 * Posted to the main looper after a saved game has been loaded. Once the renderer is ready, idle
 * and has laid out the restored board, StepTask continues the game on the engine thread; until
 * then it checks again every 20 ms.
 */
public class ResumeViewTask implements Runnable {
    public final GamePresenter presenter;

    public ResumeViewTask(GamePresenter presenter) {
        this.presenter = presenter;
    }

    @Override
    public void run() {
        presenter.surfaceView.queueEvent(new Runnable() {
            @Override
            public void run() {
                BoardRenderer renderer = presenter.renderer;
                if (renderer.surfaceReady && renderer.isIdle() && !renderer.upperPoints.isEmpty()) {
                    presenter.engine.handler.post(new StepTask(presenter.engine));
                } else {
                    presenter.mainHandler.postDelayed(ResumeViewTask.this, 20L);
                }
            }
        });
    }
}
