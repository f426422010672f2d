/*
 * Closes the double response dialog; if it was accepted, the double button shows and input
 * reopens, otherwise the turn advances with false.
 */
package app.zalnovio.ai;

public class ContinueTask implements Runnable {

    public final GameView owner;

    public ContinueTask(GameView owner) { this.owner = owner; }

    @Override
    public void run() {
        owner.inputEnabled = false;
        owner.renderer.showDoubleResponse(false, null, false);
        if (owner.renderer.dialogAccepted) {
            owner.renderer.doubleButton.visible = true;
            owner.touchHandler.pendingAction = true;
            owner.inputEnabled = true;
        } else {
            owner.match.advanceTurn(false);
        }
    }
}
