/*
 * Resets the two sprite colours to white, hides the cube and sets hasMoved on the touch handler.
 */
package app.zalnovio.ai;

import app.graphics.GlColors;

public class ReplayTask implements Runnable {

    public final GameHost owner;

    public ReplayTask(GameHost owner) { this.owner = owner; }

    @Override
    public void run() {
        owner.renderer.optionSprite1.color = owner.renderer.rejectButtonSprite.color = GlColors.WHITE;
        owner.renderer.setCubeVisible(false);
        owner.touchHandler.hasMoved = true;
    }
}
