package app.zalnovio.ai;

import app.graphics.GlColors;

public class ConfigureTask implements Runnable {
    @Override
    public void run() {
        BoardRenderer2 bc = owner.renderer;
        // All three sprites end up sharing the same defaultColor array reference.
        bc.topSprite.color = (bc.middleSprite.color = (bc.bottomSprite.color = GlColors.WHITE));
        bc.setStatusText(false, null, -1);
        // rolling takes precedence: the double offer is cleared and the normal frame is shown even
        // if doubleSprite is visible.
        if (owner.renderer.rolling) {
            owner.renderer.updateDoubleOffer(false, false, null, null);
            owner.renderer.stateSprite.frame = owner.renderer.frameNormal;
        } else if (owner.renderer.doubleSprite.visible) {
            owner.renderer.stateSprite.frame = owner.renderer.frameDouble;
        } else {
            owner.renderer.stateSprite.frame = owner.renderer.frameNormal;
        }
        owner.renderer.stateSprite.visible = true;
    }

    public final GameHost owner;

    public ConfigureTask(GameHost h) {
        this.owner = h;
    }
}
