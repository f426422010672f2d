/*
 * Closes the message dialog on a GameView and sets touchHandler.pendingAction to true.
 */
package app.zalnovio.ai;

public class HideMenuTask implements Runnable {
    public final GameView view;

    public HideMenuTask(GameView gameView) {
        this.view = gameView;
    }

    @Override
    public void run() {
        view.renderer.showMessageDialog(false, null, null);
        view.touchHandler.pendingAction = true;
    }
}
