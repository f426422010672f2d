package app.zalnovio.ai;

import app.graphics.GlColors;

public class ConfigureTask implements Runnable {
    @Override
    public void run() {
        // All three sprites end up sharing the same GlColors.WHITE array reference.
        owner.renderer.optionSprite1.color = owner.renderer.optionSprite2.color = owner.renderer.optionSprite3.color = GlColors.WHITE;
        owner.renderer.setTurnMessage(false, null, -1);
        // highlightDice takes precedence: the offer is cleared and barPos is used even
        // if die1Sprite is visible.
        if (owner.renderer.highlightDice) {
            owner.renderer.setDiceHighlight(false, false, null, null);
            owner.renderer.checkerSprite.position = owner.renderer.barPos;
        } else if (owner.renderer.die1Sprite.visible) {
            owner.renderer.checkerSprite.position = owner.renderer.offBoardPos;
        } else {
            owner.renderer.checkerSprite.position = owner.renderer.barPos;
        }
        owner.renderer.checkerSprite.visible = true;
    }

    public final GameHost owner;

    public ConfigureTask(GameHost h) {
        this.owner = h;
    }
}
