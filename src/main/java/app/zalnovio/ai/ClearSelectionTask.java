package app.zalnovio.ai;

import java.util.Set;

public class ClearSelectionTask implements Runnable {
    public final GameHost view;
    public final int pointIndex;
    public final Set highlights;

    public ClearSelectionTask(GameHost boardView, int point, Set points) {
        this.view = boardView;
        this.pointIndex = point;
        this.highlights = points;
    }

    @Override
    public void run() {
        this.view.renderer.showPossibleMoves(this.pointIndex, this.highlights);
        // Only a real selection (point not -1, set non-null) locks the board, sets awaitingInput.
        // Passing -1 and null just clears the display.
        if (this.pointIndex != -1 && this.highlights != null) {
            view.renderer.boardReady = false;
            view.awaitingInput = true;
        }
    }
}
