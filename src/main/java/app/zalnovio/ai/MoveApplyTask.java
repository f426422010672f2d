/*
 * Hands a list of moves to the renderer's move sequence on the GL thread and dims undo. Unlike the
 * other tasks it has no readiness check and no retry.
 */
package app.zalnovio.ai;

import app.graphics.GlColors;

import java.util.List;

// ---------------------------------------------------------------------------
// MoveApplyTask — starts the renderer's move sequence and dims the undo button.
// ---------------------------------------------------------------------------

public class MoveApplyTask implements Runnable {
    public final GameView owner;
    /**
     * Raw List exactly as GameView.applyMoves passes it; index carries that method's playerSide
     * argument.
     */
    public final List moves;
    public final int index;

    public MoveApplyTask(GameView owner, List moves, int index) {
        this.owner = owner;
        this.moves = moves;
        this.index = index;
    }

    @Override
    public void run() {
        owner.renderer.startMoveSequence(moves, index);
        owner.renderer.undoButton.color = GlColors.DISABLED;
    }
}
