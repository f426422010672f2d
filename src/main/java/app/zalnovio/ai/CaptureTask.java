/*
 * Runnable that applies one of two outcomes to a GameController, chosen by start. The true branch
 * sends a type-8 message with 1, locks action and credits scores[1]. The false branch sends 0,
 * picks the next gameState from what the renderer shows and unlocks action.
 */
package app.zalnovio.ai;

public class CaptureTask implements Runnable {
    @Override
    public void run() {
        if (this.start) {
            owner.canAct = false;
            owner.sendMessage(new Message(8, null, new int[]{1}));
            owner.gameState = 2;
            owner.ui.setTurnState(true, true, owner.playerNames[0], owner.pendingPoint, owner.multiplier, owner.scores);
            // This is tested before the add below. For example, with matchLength 7 and scores[0]
            // at 6, atLastRound is set.
            if (owner.scores[0] == owner.matchLength - 1) {
                owner.atLastRound = true;
            }
            owner.scores[1] += owner.pendingPoint * owner.multiplier;
        } else {
            owner.sendMessage(new Message(8, null, new int[]{0}));
            owner.ui.renderer.boardReady = true;
            // The first visible match wins: doubleButton gives 3 and clears boardReady again,
            // leftMarker gives 5, showDiceAlt gives 10, and anything else gives 9.
            if (owner.ui.renderer.doubleButton.visible) {
                owner.ui.renderer.boardReady = false;
                owner.ui.inputEnabled = true;
                owner.gameState = 3;
            } else if (owner.ui.renderer.leftMarker.visible) {
                owner.gameState = 5;
            } else if (owner.ui.renderer.showDiceAlt) {
                owner.gameState = 10;
            } else {
                owner.gameState = 9;
            }
            if (owner.isHost) {
                GameController.scheduleRoll(owner);
            }
            owner.canAct = true;
        }
    }

    public final boolean start;
    public final GameController owner;

    public CaptureTask(GameController c, boolean b) {
        this.owner = c;
        this.start = b;
    }
}
