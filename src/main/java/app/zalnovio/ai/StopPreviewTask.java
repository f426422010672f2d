package app.zalnovio.ai;

public class StopPreviewTask implements Runnable {
    @Override
    public void run() {
        owner.awaitingInput = false;
        owner.renderer.setGameState(false, false, null, -1, -1, null);
        GameSession g = owner.session;
        // MoveStartTask is queued on the session's handler rather than run inline.
        g.handler.post(new MoveStartTask(g));
    }

    public final GameHost owner;

    public StopPreviewTask(GameHost h) {
        this.owner = h;
    }
}
