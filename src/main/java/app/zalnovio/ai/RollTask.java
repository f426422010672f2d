/*
 * Sends the local answer as a type 8 message with 1 or 0 in extras. With hasRolled set, input is
 * locked, phase 1 is shown and points[0] gains pendingOffer times cubeValue. Otherwise the phase
 * is restored from whichever sprites are visible, a pending roll is scheduled and input is allowed
 * again.
 */
package app.zalnovio.ai;

public class RollTask implements Runnable {
    public final GameSession game;
    public final boolean hasRolled;

    public RollTask(GameSession game, boolean hasRolled) {
        this.game = game;
        this.hasRolled = hasRolled;
    }

    @Override
    public void run() {
        if (this.hasRolled) {
            GameSession g = game;
            g.canInteract = false;
            g.sendMessage(new Message(8, null, new int[]{1}));
            GameSession g2 = game;
            g2.gamePhase = 1;
            GameHost b = g2.view;
            int[] iArr = g2.points;
            b.setGameState(true, true, g2.playerNames[1], g2.pendingOffer, g2.cubeValue, iArr);
            GameSession g3 = this.game;
            int[] iArr2 = g3.points;
            // matchPoint is judged on points[1] before points[0] is raised.
            if (iArr2[1] == g3.matchLength - 1) {
                g3.matchPoint = true;
            }
            iArr2[0] = iArr2[0] + (g3.pendingOffer * g3.cubeValue);
            return;
        }
        this.game.sendMessage(new Message(8, null, new int[]{0}));
        GameSession g = this.game;
        GameHost b2 = g.view;
        b2.renderer.boardReady = true;
        if (b2.renderer.doubleSprite.visible) {
            b2.renderer.boardReady = false;
            b2.awaitingInput = true;
            g.gamePhase = 1;
        } else if (b2.renderer.die1Sprite.visible) {
            g.gamePhase = 3;
        } else if (b2.renderer.highlightDice2) {
            g.gamePhase = 8;
        } else {
            g.gamePhase = 7;
        }
        if (g.pendingRoll) {
            GameSession.scheduleTurn(g);
        }
        this.game.canInteract = true;
    }
}
