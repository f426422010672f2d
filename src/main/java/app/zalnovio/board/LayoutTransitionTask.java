/*
 * Closes the resign offer and places the OK button: the three choice buttons go white, then
 * okButton goes to barOffset or homeOffset and is shown.
 */
package app.zalnovio.board;

import app.graphics.GlColors;

public class LayoutTransitionTask implements Runnable {

    public final GamePresenter owner;

    public LayoutTransitionTask(GamePresenter owner) { this.owner = owner; }

    @Override
    public void run() {
        owner.renderer.leftChoiceButton.color = owner.renderer.rightChoiceButton.color = owner.renderer.thirdChoiceButton.color = GlColors.WHITE;
        owner.renderer.showResignOffer(false, null, -1);
        // While move dice were showing they are hidden and barOffset is used; otherwise homeOffset
        // is chosen only while leftDie is visible.
        if (owner.renderer.showingMoveDice) {
            owner.renderer.setDiceDisplay(false, false, null, null);
            owner.renderer.okButton.position = owner.renderer.barOffset;
        }
        else
            if (owner.renderer.leftDie.visible)
                owner.renderer.okButton.position = owner.renderer.homeOffset;
            else
                owner.renderer.okButton.position = owner.renderer.barOffset;
        owner.renderer.okButton.visible = true;
    }
}
