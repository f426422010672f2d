package app.zalnovio.ai;

public class DoubleOfferTask implements Runnable {
    public final ZalnovioGame game;

    public DoubleOfferTask(ZalnovioGame game) {
        this.game = game;
    }

    @Override
    public void run() {
        ZalnovioGame g = game;
        BoardView b = g.view;
        b.renderer.boardReady = false;
        if (ZalnovioGame.shouldDouble(g)) {
            ZalnovioGame g2 = game;
            g2.gamePhase = 4;
            b.applyDieMove(g2.cubeValue * 2, 5);
            return;
        }
        ZalnovioGame g2 = game;
        g2.gamePhase = 1;
        b.applyDieMove(64, 1);
    }
}
