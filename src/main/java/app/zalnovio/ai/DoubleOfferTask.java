/*
 * Asks GameSession.shouldDouble for a decision: if it agrees, sets phase 4 and has the view show
 * twice cubeValue; otherwise sets phase 1 and calls applyDieMove(64, 1).
 */
package app.zalnovio.ai;

public class DoubleOfferTask implements Runnable {
    public final GameSession game;

    public DoubleOfferTask(GameSession game) {
        this.game = game;
    }

    @Override
    public void run() {
        game.view.renderer.boardReady = false;
        if (GameSession.shouldDouble(game)) {
            game.gamePhase = 4;
            game.view.applyDieMove(game.cubeValue * 2, 5);
            return;
        }
        game.gamePhase = 1;
        game.view.applyDieMove(64, 1);
    }
}
