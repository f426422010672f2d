/*
 * Shows or hides the double-offer message on the renderer. StepTask queues it through queueEvent
 * with the opponent's name when it resumes phase 10.
 */
package app.zalnovio.board;

public class ShowMessageTask implements Runnable {
    public final GamePresenter presenter;
    public final boolean visible;
    public final String message;

    public ShowMessageTask(GamePresenter presenter, boolean visible, String message) {
        this.presenter = presenter;
        this.visible = visible;
        this.message = message;
    }

    @Override
    public void run() {
        presenter.renderer.showDoubleOffer(visible, message);
    }
}
