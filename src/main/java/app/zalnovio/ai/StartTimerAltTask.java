package app.zalnovio.ai;

public class StartTimerAltTask implements Runnable {
    public final BoardView controller;

    public StartTimerAltTask(BoardView boardView) {
        this.controller = boardView;
    }

    @Override
    public void run() {
        final BoardView view = this.controller;
        BoardRenderer2 renderer = view.renderer;
        // Same as StartTimerTask for BoardView: the animation time base is taken now and
        // inputLocked is set.
        renderer.animStart = System.currentTimeMillis();
        renderer.winnerAnimating = true;
        view.inputLocked = true;
    }
}
