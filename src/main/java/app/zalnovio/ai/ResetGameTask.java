/*
 * Clears the resign choice: both choices go white, hoverIndex becomes -1 and ringIndex 1, then the
 * board either highlights legalPoints or arms the touch handler.
 */
package app.zalnovio.ai;

import app.graphics.GlColors;

public class ResetGameTask implements Runnable {

    public final GameView owner;

    public ResetGameTask(GameView owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        owner.renderer.gammonChoice.color = owner.renderer.zalnovioChoice.color = GlColors.WHITE;
        owner.renderer.hoverIndex = -1;
        owner.renderer.ringIndex = 1;
        owner.renderer.showResignChoice(false);
        // inputEnabled is left unchanged on both branches.
        if (!owner.renderer.doubleButton.visible)
        {
            owner.renderer.highlightPoints(owner.match.legalPoints);
            owner.match.gameState = 7;
        }
        else
        {
            owner.touchHandler.pendingAction = true;
        }
     }
}
