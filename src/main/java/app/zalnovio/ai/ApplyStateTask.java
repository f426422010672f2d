/*
 * Forwards a point and a highlight set to renderer.showPointSelection on a GameView, then locks
 * the board and enables input for a real selection.
 */
package app.zalnovio.ai;

import java.util.Set;

public class ApplyStateTask implements Runnable {
    public final GameView view;
    public final int pointIndex;
    public final Set highlights;

    public ApplyStateTask(GameView gameView, int point, Set points) {
        this.view = gameView;
        this.pointIndex = point;
        this.highlights = points;
    }

    @Override
    public void run() {
        this.view.renderer.showPointSelection(this.pointIndex, this.highlights);
        // A point of -1 or a null set only redraws and leaves the input state as it was.
        if (this.pointIndex != -1 && this.highlights != null) {
            view.renderer.boardReady = false;
            view.inputEnabled = true;
        }
    }
}
