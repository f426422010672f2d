/*
 * Undoes the double-offer display in one step by writing to fields of the owner's renderer. It
 * keeps no state besides the owner.
 */
package app.zalnovio.ai;

import app.graphics.GlColors;

/**
 * Hides the double offer and dice, resets the three button colours, then shows the roll button at
 * pointerPos.
 */
public class CancelDoubleOfferTask implements Runnable {

    public final GameView owner;

    public CancelDoubleOfferTask(GameView owner) { this.owner = owner; }

    @Override
    public void run() {
        // After this all three buttons hold the one WHITE array, so none of them may be tinted by
        // writing into its colour array; a new array must be assigned instead.
        owner.renderer.acceptButton.color = owner.renderer.rejectButton.color = owner.renderer.cancelButton.color = GlColors.WHITE;
        owner.renderer.showDoubleOffer(false, null);
        owner.renderer.setDiceState(false, false, null, null);
        owner.renderer.rollButton.position = owner.renderer.pointerPos;
        owner.renderer.rollButton.visible = true;
    }
}
