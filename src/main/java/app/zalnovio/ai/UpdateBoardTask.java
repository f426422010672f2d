/*
 * Closes the resign offer and places the roll button: all three buttons go white, then the roll
 * button goes to boardOffset or pointerPos and is shown.
 */
package app.zalnovio.ai;

import app.graphics.GlColors;

public class UpdateBoardTask implements Runnable {

    public final GameView owner;

    public UpdateBoardTask(GameView owner) { this.owner = owner; }

    @Override
    public void run() {
        owner.renderer.acceptButton.color = owner.renderer.rejectButton.color = owner.renderer.cancelButton.color = GlColors.WHITE;
        owner.renderer.showResignOffer(false, null, -1);
        // When current dice were showing they are hidden and boardOffset is used; otherwise
        // pointerPos is chosen only while leftMarker is visible.
        if (owner.renderer.showDiceCurrent) {
            owner.renderer.setDiceState(false, false, null, null);
            owner.renderer.rollButton.position = owner.renderer.boardOffset;
        }
        else
            if (owner.renderer.leftMarker.visible)
                owner.renderer.rollButton.position = owner.renderer.pointerPos;
            else
                owner.renderer.rollButton.position = owner.renderer.boardOffset;
        owner.renderer.rollButton.visible = true;
    }
}
