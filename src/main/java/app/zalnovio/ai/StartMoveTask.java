/*
 * Picks between the two setDoubleOffer outcomes. It passes true when moveIndex times cubeValue
 * would bring points[1] to matchLength (2 × 2 + 3 ≥ 7), or when moveIndex reaches the engine's
 * estimate; otherwise it sets phase 4 and passes false.
 */
package app.zalnovio.ai;

public class StartMoveTask implements Runnable {
    public final GameSession game;
    public final int moveIndex;

    public StartMoveTask(GameSession game, int moveIndex) {
        this.game = game;
        this.moveIndex = moveIndex;
    }

    @Override
    public void run() {
        GameSession g = game;
        if (moveIndex * g.cubeValue + g.points[1] >= g.matchLength || moveIndex >= g.engine.estimateOutcome(g.moveHistory, this.game.firstPlayerWon ? this.game.dice : null)) {
            GameSession g2 = game;
            GameHost b = g2.view;
            b.renderer.boardReady = false;
            b.setDoubleOffer(true, g2.playerNames[1], true);
            return;
        }
        GameSession g2 = game;
        GameHost b = g2.view;
        b.renderer.boardReady = false;
        g2.gamePhase = 4;
        b.setDoubleOffer(true, g2.playerNames[1], false);
    }
}
