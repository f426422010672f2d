package app.zalnovio.ai;

public class StopTask implements Runnable {
    @Override
    public void run() {
        owner.inputEnabled = false;
        // Clears input and the round result before queuing StartupTask on the controller's
        // handler, so it does not run inline.
        owner.renderer.showRoundResult(false, false, null, -1, -1, null);
        owner.match.handler.post(new StartupTask(owner.match));
    }

    public final GameView owner;

    public StopTask(GameView g) {
        this.owner = g;
    }
}
