/*
 * Passes visible, text and flag to the renderer's showDoubleResponse. handleDoubleResponse queues
 * it through the surface view's queueEvent with the opponent's name and both booleans true.
 */
package app.zalnovio.board;

public class ShowPromptTask implements Runnable {
    public final GamePresenter presenter;
    public final boolean visible;
    public final String text;
    public final boolean flag;

    public ShowPromptTask(GamePresenter presenter, boolean visible, String text, boolean flag) {
        this.presenter = presenter;
        this.visible = visible;
        this.text = text;
        this.flag = flag;
    }

    @Override
    public void run() {
        presenter.renderer.showDoubleResponse(visible, text, flag);
    }
}
