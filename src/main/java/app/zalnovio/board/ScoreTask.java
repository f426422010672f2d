package app.zalnovio.board;

public class ScoreTask implements Runnable {
    public final GameEngine engine;

    public ScoreTask(GameEngine engine) {
        this.engine = engine;
    }

    @Override
    public void run() {
        // A larger outcome is recorded, shown, and stops the task at phase 9 before any doubling
        // decision.
        int value = engine.board.gameOutcome();
        if (value > engine.pendingCount) {
            engine.presenter.renderer.spinnerEnabled = false;
            engine.phase = 9;
            engine.reportEvent(1, 5, new int[]{value});
            engine.pendingCount = value;
            engine.presenter.showResignOffer(true, engine.playerNames[1], value);
            return;
        }

        boolean offerDouble;
        // No offer when doubling is off or cubeValue isn't 1 or 5. No offer when scores[0] is one
        // short before the Crawford game has been played, or when the stake would give scores[1]
        // the match.
        if (!engine.doublingEnabled ||
                (engine.cubeValue != 1 && engine.cubeValue != 5) ||
                (!engine.postCrawford && engine.scores[0] == engine.winningScore - 1) ||
                engine.scores[1] + engine.currentStake >= engine.winningScore) {
            offerDouble = false;
        } else if (engine.scores[0] + engine.currentStake >= engine.winningScore) {
            offerDouble = true;
        } else if (!engine.board.board.isRace()) {
            double rawValue = engine.board.network.evaluate(engine.board.board);
            // Offers above 0.63, but with opponentCounts[0] at zero only while the evaluation
            // stays below 1.1.
            offerDouble = rawValue > 0.63 && (engine.board.board.opponentCounts[0] > 0 || rawValue < 1.1);
        } else {
            // A race uses a 0.69 win-rate threshold with the same 1.1 limit.
            offerDouble = engine.board.simulateWinRate() > 0.69 &&
                    (engine.board.board.opponentCounts[0] > 0 || engine.board.network.evaluate(engine.board.board) < 1.1);
        }

        if (offerDouble) {
            engine.presenter.renderer.spinnerEnabled = false;
            engine.phase = 10;
            engine.reportEvent(1, 3, null);
            // cubeValue 3 marks the pending offer until it is answered.
            engine.cubeValue = 3;
            engine.presenter.placeDoublingCube(engine.currentStake * 2, 3);
        } else {
            engine.presenter.renderer.spinnerEnabled = true;
            engine.phase = 7;
            engine.presenter.showRollDice(false, engine.dice);
        }
    }
}
