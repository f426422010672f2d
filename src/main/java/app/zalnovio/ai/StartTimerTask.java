package app.zalnovio.ai;

public class StartTimerTask implements Runnable {
    public final GameView controller;

    public StartTimerTask(GameView gameView) {
        this.controller = gameView;
    }

    @Override
    public void run() {
        BoardRenderer renderer = this.controller.renderer;
        // animStart is the time base for the animation flagged by winnerAnimating.
        renderer.animStart = System.currentTimeMillis();
        renderer.winnerAnimating = true;
        this.controller.inputEnabled = true;
    }
}
