/*
 * Answers a double with a runnable. If taken, the stake doubles, the cube state becomes 4 and
 * ScoreTask is queued through postRoll. If refused, the game ends with cube state 1 and the
 * current stake going to scores[1].
 */
package app.zalnovio.board;

public class DoubleTask implements Runnable {
    public final GameEngine engine;
    public final boolean accept;

    public DoubleTask(GameEngine engine, boolean accept) {
        this.engine = engine;
        this.accept = accept;
    }

    @Override
    public void run() {
        if (accept) {
            engine.presenter.renderer.spinnerEnabled = true;
            engine.phase = 7;
            engine.reportEvent(2, 4, new int[]{1});
            engine.currentStake = engine.currentStake * 2;
            engine.cubeValue = 4;
            GameEngine.postRoll(engine);
        } else {
            engine.phase = 1;
            engine.reportEvent(2, 4, new int[]{0});
            engine.cubeValue = 1;
            engine.presenter.showRoundResult(true, false, engine.playerNames[1], 1, engine.currentStake, engine.scores);
            // postCrawford is tested against scores[0] before scores[1] grows. Example: target 5
            // and scores[0] 4 sets it.
            if (engine.scores[0] == engine.winningScore - 1) {
                engine.postCrawford = true;
            }
            engine.scores[1] += engine.currentStake;
        }
    }
}
