/*
 * Hides the game settings display and sets up the next turn. The host gets gameState 3, an active
 * roll control, a white resign button, a locked board and input enabled. A non-host has input
 * disabled and match.canAct set.
 */
package app.zalnovio.ai;

import app.graphics.GlColors;

public class FinishTurnTask implements Runnable {
    public final GameView view;

    public FinishTurnTask(GameView gameView) {
        this.view = gameView;
    }

    @Override
    public void run() {
        this.view.renderer.showGameSettings(false, false, -1, false);
        if (view.match.isHost) {
            view.match.gameState = 3;
            GameView.TouchHandler touchHandler = view.touchHandler;
            touchHandler.pendingAction = false;
            view.renderer.setRollEnabled(true, false);
            BoardRenderer renderer = view.renderer;
            renderer.resignButton.color = GlColors.WHITE;
            renderer.boardReady = false;
            view.inputEnabled = true;
        } else {
            view.inputEnabled = false;
            view.match.canAct = true;
        }
    }
}
