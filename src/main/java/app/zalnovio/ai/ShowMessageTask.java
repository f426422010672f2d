/*
 * Holds the arguments for renderer.showDoubleResponse on a GameView, so the call runs later with
 * values fixed at construction.
 */
package app.zalnovio.ai;

public class ShowMessageTask implements Runnable {
    public final GameView view;
    public final boolean flag;
    public final String text;
    public final boolean enabled;

    public ShowMessageTask(GameView gameView, boolean flagValue, String message, boolean enabledValue) {
        this.view = gameView;
        this.flag = flagValue;
        this.text = message;
        this.enabled = enabledValue;
    }

    @Override
    public void run() {
        this.view.renderer.showDoubleResponse(this.flag, this.text, this.enabled);
    }
}
