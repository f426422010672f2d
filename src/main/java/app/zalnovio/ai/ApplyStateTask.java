package app.zalnovio.ai;

import java.util.Set;

public class ApplyStateTask implements Runnable {
    public final GameView controller;
    public final int pointIndex;
    public final Set highlights;

    public ApplyStateTask(GameView gameView, int point, Set points) {
        this.controller = gameView;
        this.pointIndex = point;
        this.highlights = points;
    }

    @Override
    public void run() {
        this.controller.renderer.showPointSelection(this.pointIndex, this.highlights);
        // Only a real selection (point not -1, highlights non-null) locks the board and enables
        // input. Called with -1 and null, it just clears the display.
        if (this.pointIndex != -1 && this.highlights != null) {
            final GameView view = this.controller;
            view.renderer.boardReady = false;
            view.inputEnabled = true;
        }
    }
}
