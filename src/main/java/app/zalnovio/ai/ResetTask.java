package app.zalnovio.ai;

import app.graphics.GlColors;

public class ResetTask implements Runnable {
    @Override
    public void run() {
        float[] selectedColor;
        BoardRenderer2 bc = owner.renderer;
        // dieSprite and cubeSprite share one defaultColor array reference.
        bc.dieSprite.color = (selectedColor = GlColors.WHITE);
        bc.cubeSprite.color = selectedColor;
        bc.selectedIndex = -1;
        bc.activeIndex = 1;
        bc.setDiceVisible(false);
        // While dice are visible, touch stays locked. Otherwise the legal moves are shown and
        // gamePhase becomes 5.
        if (owner.renderer.diceSprite.visible) {
            owner.touchHandler.locked = true;
        } else {
            owner.renderer.showLegalMoves(owner.game.legalMoves);
            owner.game.gamePhase = 5;
        }
    }

    public final GameHost owner;

    public ResetTask(GameHost h) {
        this.owner = h;
    }
}
