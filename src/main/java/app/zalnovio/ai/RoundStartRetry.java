package app.zalnovio.ai;

// Re-issues GameView.startRound for a task that was not ready yet.
public class RoundStartRetry implements Runnable
{
    public final RoundStartTask owner;

    public RoundStartRetry(RoundStartTask owner) {
        this.owner = owner;
    }

    @Override
    public void run()
    {
        // Maps the fields back to startRound's own argument order.
        this.owner.owner.startRound(this.owner.cubeEnabled, this.owner.names, this.owner.length, this.owner.showUi, this.owner.playerSide, this.owner.playerIndex);
    }
}
