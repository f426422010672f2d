package app.zalnovio.ai;

public class DoubleOfferTask implements Runnable {
    public final GameSession game;

    public DoubleOfferTask(GameSession game) {
        this.game = game;
    }

    @Override
    public void run() {
        GameSession g = game;
        GameHost b = g.view;
        b.renderer.boardReady = false;
        if (GameSession.shouldDouble(g)) {
            GameSession g2 = game;
            g2.gamePhase = 4;
            b.applyDieMove(g2.cubeValue * 2, 5);
            return;
        }
        GameSession g2 = game;
        g2.gamePhase = 1;
        b.applyDieMove(64, 1);
    }
}
