/*
 * Records the current time as the renderer's animStart, turns on winnerAnimating and enables input
 * on a GameView.
 */
package app.zalnovio.ai;

public class StartTimerTask implements Runnable {
    public final GameView view;

    public StartTimerTask(GameView gameView) {
        this.view = gameView;
    }

    @Override
    public void run() {
        BoardRenderer renderer = this.view.renderer;
        renderer.animStart = System.currentTimeMillis();
        renderer.winnerAnimating = true;
        this.view.inputEnabled = true;
    }
}
