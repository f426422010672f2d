package app.zalnovio.ai;

// Re-issues GameView.startGame for a task that was not ready yet.
public class MatchRestoreRetry implements Runnable {
    public final MatchRestoreTask task;

    public MatchRestoreRetry(MatchRestoreTask task) {
        this.task = task;
    }

    @Override
    public void run()
    {
        // startGame turns input off and clears the touch modes again on every retry.
        task.owner.startGame(task.whitePoints, task.blackPoints, task.names, task.scores, task.showUi, task.cubeValue, task.cubeOwner);
    }
}
