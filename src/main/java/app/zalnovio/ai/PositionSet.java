/*
 * Hands the moves list and index to renderer.animateMove on the GL thread at once, with no
 * readiness check or retry, then greys out the undo button.
 */
package app.zalnovio.ai;

import java.util.List;

import app.graphics.GlColors;

public class PositionSet implements Runnable {
    public final GameHost host;
    public final List moves;
    public final int index;

    public PositionSet(GameHost host, List moves, int index) {
        this.host = host;
        this.moves = moves;
        this.index = index;
    }

    public void run() {
        this.host.renderer.animateMove(this.moves, this.index);
        this.host.renderer.undoSprite.color = GlColors.DISABLED;
    }
}
