/*
 * Clears the saved moves, records result 2 for this level, starts a match with the scores reset
 * and then releases inputLock.
 */
package app.zalnovio.board;

public class ResetTask implements Runnable {
    public final GameEngine engine;

    public ResetTask(GameEngine engine) {
        this.engine = engine;
    }

    @Override
    public void run() {
        engine.savedGame.clearMoves();
        engine.statsRecorder.recordResult(engine.level, 2);
        engine.startMatch(true);
        engine.inputLock = false;
    }
}
