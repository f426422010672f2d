/*
 * Settles a resign offer. With playerTurn true the offer is accepted: the game ends and scores[0]
 * gains pendingCount times the stake, for example 2 × 4 = 8. Otherwise the refusal is saved, phase
 * goes to 7 and ScoreTask is queued.
 */
package app.zalnovio.board;

public class SettleTask implements Runnable {
    public final GameEngine engine;
    public final boolean playerTurn;

    public SettleTask(GameEngine engine, boolean playerTurn) {
        this.engine = engine;
        this.playerTurn = playerTurn;
    }

    @Override
    public void run() {
        if (playerTurn) {
            engine.phase = 1;
            engine.reportEvent(2, 6, new int[]{1});
            engine.presenter.showRoundResult(true, true, engine.playerNames[1], engine.pendingCount, engine.currentStake, engine.scores);
            // postCrawford is decided before scores[0] grows.
            if (engine.scores[1] == engine.winningScore - 1) {
                engine.postCrawford = true;
            }
            engine.scores[0] += engine.pendingCount * engine.currentStake;
        } else {
            engine.presenter.renderer.spinnerEnabled = true;
            engine.phase = 7;
            engine.reportEvent(2, 6, new int[]{0});
            GameEngine.postRoll(engine);
        }
    }
}
