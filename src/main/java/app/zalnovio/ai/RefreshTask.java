package app.zalnovio.ai;

public class RefreshTask implements Runnable {

    public final BoardView owner;

    public RefreshTask(BoardView owner) { this.owner = owner; }

    /**
     * Hides the round-start display and lets the touch handler act on the game again.
     */
    @Override
    public void run() {
        owner.renderer.showRoundStart(false, null, null);
        owner.touchHandler.game = true;
    }
}
