/*
 * Starts the spinner timer from the current clock, turns the spinner on and lets the presenter
 * accept input again.
 */
package app.zalnovio.board;

public class ClearTimerTask implements Runnable {
    public final GamePresenter presenter;

    public ClearTimerTask(GamePresenter presenter) {
        this.presenter = presenter;
    }

    @Override
    public void run() {
        presenter.renderer.spinnerStartTime = System.currentTimeMillis();
        presenter.renderer.spinnerActive = true;
        presenter.inputEnabled = true;
    }
}
