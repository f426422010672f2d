/*
 * Applies an accepted or refused answer to a GameController. Accepting doubles the multiplier,
 * sets state 9 and turnPhase 4, schedules a roll on the host and re-enables action. Refusing locks
 * action, sets state 3 on the host or 2 otherwise, and sets turnPhase 1.
 */
package app.zalnovio.ai;

public class ZoomTask implements Runnable {
    @Override
    public void run() {
        if (accepted) {
            owner.ui.renderer.boardReady = true;
            owner.gameState = 9;
            owner.multiplier = owner.multiplier * 2;
            owner.turnPhase = 4;
            if (owner.isHost) {
                GameController.scheduleRoll(owner);
            }
            owner.canAct = true;
        } else {
            owner.canAct = false;
            if (owner.isHost) {
                owner.gameState = 3;
            } else {
                owner.gameState = 2;
            }
            owner.turnPhase = 1;
            owner.ui.setTurnState(true, false, owner.playerNames[0], 1, owner.multiplier, owner.scores);
            // This is checked on scores[1] before scores[0] gains the multiplier, for example 2
            // when the multiplier is 2.
            if (owner.scores[1] == owner.matchLength - 1) {
                owner.atLastRound = true;
            }
            owner.scores[0] += owner.multiplier;
        }
    }

    public final boolean accepted;
    public final GameController owner;

    public ZoomTask(GameController c, boolean accepted) {
        this.owner = c;
        this.accepted = accepted;
    }
}
