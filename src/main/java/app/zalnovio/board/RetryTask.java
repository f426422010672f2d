/*
 * Saves the dice as event 1/2, then starts the CPU's turn through resolveTurn(false).
 */
package app.zalnovio.board;

public class RetryTask implements Runnable {
    public final GameEngine engine;

    public RetryTask(GameEngine engine) {
        this.engine = engine;
    }

    @Override
    public void run() {
        engine.reportEvent(1, 2, engine.dice);
        engine.resolveTurn(false);
    }
}
