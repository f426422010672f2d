package app.zalnovio.ai;

import app.graphics.GlColors;

public class FinishTurnTask2 implements Runnable {

    public final GameHost owner;

    public FinishTurnTask2(GameHost owner) { this.owner = owner; }

    /**
     * Same steps as RoundStartTask: colours reset, offer and dice hidden, roll button shown at
     * pointerPos.
     */
    @Override
    public void run() {
        owner.renderer.optionSprite1.color = owner.renderer.optionSprite2.color = owner.renderer.optionSprite3.color = GlColors.WHITE;
        owner.renderer.setDiceVisible(false, null);
        owner.renderer.setDiceHighlight(false, false, null, null);
        owner.renderer.checkerSprite.position = owner.renderer.offBoardPos;
        owner.renderer.checkerSprite.visible = true;
    }
}
