package app.zalnovio.board;

/**
 * Starts the next game unless a side has reached winningScore with unequal scores; in that case it
 * ends the match instead.
 */
public class RollCheckTask implements Runnable {
    public final GameEngine engine;

    public RollCheckTask(GameEngine engine) {
        this.engine = engine;
    }

    @Override
    public void run() {
        engine.phase = 1;
        if ((engine.scores[0] < engine.winningScore && engine.scores[1] < engine.winningScore) || engine.scores[0] == engine.scores[1]) {
            engine.startMatch(false);
        } else {
            engine.presenter.endMatch();
        }
    }
}
