/*
 * Runs one step of turn flow on a GameView: it locks input and hides the resign response, then
 * either applies the move at ringIndex or picks the next gameState and reopens input.
 */
package app.zalnovio.ai;

public class AdvanceTurnTask implements Runnable {

    public final GameView owner;

    public AdvanceTurnTask(GameView owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        owner.inputEnabled = false;
        owner.renderer.showResignResponse(false, null, false);
        
        // With autoRoll the move is applied at once and inputEnabled stays false.
        if (owner.autoRoll)
        {
            owner.match.applyMove(owner.renderer.ringIndex);
        }
        else
        {
            if (owner.renderer.doubleButton.visible) {
                owner.touchHandler.pendingAction = true;
                // rightMarker takes precedence over localTurn when the state is chosen.
                if (owner.renderer.rightMarker.visible)
                    owner.match.gameState = 4;
                else
                    if (owner.match.localTurn)
                        owner.match.gameState = 3;
                    else
                        owner.match.gameState = 6;
            }
            else {
                owner.renderer.highlightPoints(owner.match.legalPoints);
                owner.match.gameState = 7;
            }
            owner.inputEnabled = true;
            owner.match.canAct = true;
        }
    }
}
