package app.zalnovio.ai;

// Re-issues GameView.setTurnState for a task that was not ready yet.
public class TurnRetry implements Runnable
{
    public final TurnTask owner;

    public TurnRetry(TurnTask owner) {
        this.owner = owner;
    }

    @Override
    public void run()
    {
        TurnTask task = owner;
        // setTurnState copies the scores again on every retry.
        task.owner.setTurnState(true, task.won, task.text, task.points, task.cubeValue, task.scores);
    }
}
