package app.zalnovio.ai;

public class HideMenuTask implements Runnable {
    public final GameView controller;

    public HideMenuTask(GameView gameView) {
        this.controller = gameView;
    }

    @Override
    public void run() {
        final GameView view = this.controller;
        // The prompt is hidden first, then the touch handler is marked as having a pending action.
        view.renderer.showMessageDialog(false, null, null);
        view.touchHandler.pendingAction = true;
    }
}
