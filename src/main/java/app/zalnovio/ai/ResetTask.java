/*
 * Sets the accept and reject sprites to white, hintPoint to -1, ringIndex to 1 and the cube state
 * off. Then, if doubleSprite is visible, it marks the touch handler as moved; otherwise it
 * highlights the session's legal moves and sets gamePhase 5.
 */
package app.zalnovio.ai;

import app.graphics.GlColors;

public class ResetTask implements Runnable {
    @Override
    public void run() {
        float[] selectedColor;
        HostBoardRenderer bc = owner.renderer;
        // acceptButtonSprite and rejectButtonSprite share one GlColors.WHITE array reference.
        bc.acceptButtonSprite.color = (selectedColor = GlColors.WHITE);
        bc.rejectButtonSprite.color = selectedColor;
        bc.hintPoint = -1;
        bc.ringIndex = 1;
        bc.setCubeState(false);
        if (owner.renderer.doubleSprite.visible) {
            owner.touchHandler.hasMoved = true;
        } else {
            owner.renderer.highlightPoints(owner.session.legalMoves);
            owner.session.gamePhase = 5;
        }
    }

    public final GameHost owner;

    public ResetTask(GameHost h) {
        this.owner = h;
    }
}
