/*
 * Picks the game up from engine.phase: it starts the next game or ends the match, rolls again,
 * shows a stored roll, shows a pending offer again, or restarts a pending CPU decision.
 */
package app.zalnovio.board;

/**
 * Continues the game flow according to the engine's current phase.
 */
public class StepTask implements Runnable {
    public final GameEngine engine;

    public StepTask(GameEngine engine) {
        this.engine = engine;
    }

    @Override
    public void run() {
        int phase = engine.phase;
        if (phase == 1) {
            // Equal scores keep the match going. Example: 5–5 with target 5 starts another game
            // with the scores kept.
            if ((engine.scores[0] < engine.winningScore && engine.scores[1] < engine.winningScore) || engine.scores[0] == engine.scores[1]) {
                engine.startMatch(false);
            } else {
                engine.presenter.endMatch();
            }
        } else if (phase == 4) {
            // Phase 4 rolls fresh dice and waits for the player at the roll button.
            GameEngine.rollDice(engine);
            engine.presenter.showRollButton(true, true);
            engine.presenter.inputEnabled = true;
        } else if (phase == 7) {
            engine.presenter.renderer.spinnerEnabled = true;
            GameEngine.rollDice(engine);
            engine.presenter.showRollDice(false, engine.dice);
        } else if (phase == 5) {
            // Phases 5 and 8 show the stored dice again and rerun the turn for the player or the
            // CPU.
            engine.presenter.showRoll(true, engine.dice);
            engine.resolveTurn(true);
        } else if (phase == 8) {
            engine.presenter.renderer.spinnerEnabled = true;
            engine.presenter.showRoll(false, engine.dice);
            engine.resolveTurn(false);
        } else if (phase == 10) {
            String opponentName = engine.playerNames[1];
            engine.presenter.surfaceView.queueEvent(new ShowMessageTask(engine.presenter, true, opponentName));
        } else if (phase == 12) {
            engine.cpuAnswerDouble();
        } else if (phase == 9) {
            engine.presenter.showResignOffer(true, engine.playerNames[1], engine.pendingCount);
        } else if (phase == 11) {
            // decisionValue is passed on as the resign magnitude to answer.
            engine.cpuAnswerResign(engine.decisionValue);
        }
        // Runs after every phase, including ones no branch matches, so taps are accepted again.
        engine.inputLock = false;
    }
}
