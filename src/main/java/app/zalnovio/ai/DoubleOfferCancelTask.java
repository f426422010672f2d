/*
 * Clears the double-offer state on a GameHost's renderer. It resets the three option buttons,
 * hides the offer dialog and both dice rows, and shows the button at offBoardPos.
 */
package app.zalnovio.ai;

import app.graphics.GlColors;

public class DoubleOfferCancelTask implements Runnable {

    public final GameHost owner;

    public DoubleOfferCancelTask(GameHost owner) { this.owner = owner; }

    /**
     * Same steps as CancelDoubleOfferTask: colours reset, offer and dice hidden, the button that
     * reopens the offer shown at offBoardPos.
     */
    @Override
    public void run() {
        owner.renderer.optionSprite1.color = owner.renderer.optionSprite2.color = owner.renderer.optionSprite3.color = GlColors.WHITE;
        // setDiceVisible(false) releases the dialog texture and clears diceMode.
        // setDiceHighlight(false, …) hides both dice rows.
        owner.renderer.setDiceVisible(false, null);
        owner.renderer.setDiceHighlight(false, false, null, null);
        // position is set to offBoardPos itself, not a copy, so anything that writes into the
        // sprite's position also changes offBoardPos.
        owner.renderer.checkerSprite.position = owner.renderer.offBoardPos;
        owner.renderer.checkerSprite.visible = true;
    }
}
