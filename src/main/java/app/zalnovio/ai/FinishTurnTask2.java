package app.zalnovio.ai;

import app.graphics.GlColors;

public class FinishTurnTask2 implements Runnable {

    public final BoardView owner;

    public FinishTurnTask2(BoardView owner) { this.owner = owner; }

    /**
     * Same steps as RoundStartTask: colours reset, offer and dice hidden, roll button shown at
     * pointerPos.
     */
    @Override
    public void run() {
        owner.renderer.acceptButton.color = owner.renderer.rejectButton.color = owner.renderer.cancelButton.color = GlColors.WHITE;
        owner.renderer.showDoubleOffer(false, null);
        owner.renderer.setDiceState(false, false, null, null);
        owner.renderer.rollButton.position = owner.renderer.pointerPos;
        owner.renderer.rollButton.visible = true;
    }
}
