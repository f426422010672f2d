package app.zalnovio.ai;

public class NextStepTask implements Runnable {

    public final BoardView owner;

    public NextStepTask(BoardView owner) {
        this.owner = owner;
    }

    /**
     * inputLocked is cleared first and set again only when the double dialog was accepted.
     * Otherwise the turn advances.
     */
    @Override
    public void run() {
        owner.inputLocked = false;
        owner.renderer.showDoubleResponse(false, null, false);
        if (owner.renderer.dialogAccepted) {
            owner.renderer.doubleButton.visible = true;
            owner.touchHandler.game = true;
            owner.inputLocked = true;
        } else {
            owner.game.advanceTurn(false);
        }
    }
}
