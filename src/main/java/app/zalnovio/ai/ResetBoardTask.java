/*
 * Whitens the accept button and zalnovioChoice, hides the double confirmation and sets
 * touchHandler.pendingAction to true on a GameView.
 */
package app.zalnovio.ai;

import app.graphics.GlColors;

public class ResetBoardTask implements Runnable {
    public final GameView view;

    public ResetBoardTask(GameView gameView) {
        this.view = gameView;
    }

    @Override
    public void run() {
        BoardRenderer renderer = view.renderer;

        float[] color = GlColors.WHITE;
        renderer.acceptButton.color = color;
        renderer.zalnovioChoice.color = color;
        renderer.showDoubleConfirm(false);
        view.touchHandler.pendingAction = true;
    }
}
