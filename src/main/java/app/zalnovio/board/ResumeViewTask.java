/*
 * Waits on the presenter's readiness check and then hands the game back to the engine, so play
 * resumes only after the restored view is ready.
 */
package app.zalnovio.board;

/**
 * Posted to the main looper after a saved game has been loaded. Asked after setupGame, it waits
 * behind the restored board's layout; then StepTask continues the game on the engine thread.
 */
public class ResumeViewTask implements Runnable {
    public final GamePresenter presenter;

    public ResumeViewTask(GamePresenter presenter) {
        this.presenter = presenter;
    }

    @Override
    public void run() {
        presenter.whenReady(false, false, new Runnable() {
            @Override
            public void run() {
                // StepTask goes to the engine's handler, so the game step runs on the engine
                // thread rather than on the main looper that ran this task.
                presenter.engine.handler.post(new StepTask(presenter.engine));
            }
        });
    }
}
