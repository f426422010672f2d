package app.zalnovio.ai;

public class NextStepTask implements Runnable {

    public final GameHost owner;

    public NextStepTask(GameHost owner) {
        this.owner = owner;
    }

    /**
     * awaitingInput is cleared first and set again only when the double dialog was accepted.
     * Otherwise the turn advances.
     */
    @Override
    public void run() {
        owner.awaitingInput = false;
        owner.renderer.showDoubleResponseDialog(false, null, false);
        if (owner.renderer.doubleAccepted) {
            owner.renderer.doubleSprite.visible = true;
            owner.touchHandler.hasMoved = true;
            owner.awaitingInput = true;
        } else {
            owner.session.beginTurn(false);
        }
    }
}
