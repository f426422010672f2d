package app.zalnovio.board;

public class ConfirmTask implements Runnable {
    public final GameEngine engine;

    public ConfirmTask(GameEngine engine) {
        this.engine = engine;
    }

    @Override
    public void run() {
        // Records the dice as event 2/2 and marks openingRoll, which cpuAnswerResign reads, before
        // the player moves.
        engine.reportEvent(2, 2, engine.dice);
        engine.openingRoll = true;
        engine.resolveTurn(true);
    }
}
