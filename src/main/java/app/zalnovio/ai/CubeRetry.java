package app.zalnovio.ai;

// Re-issues GameView.setCubeState for a task that was not ready yet.
public class CubeRetry implements Runnable
{
    public final CubeTask task;

    public CubeRetry(CubeTask task) {
        this.task = task;
    }

    @Override
    public void run()
    {
        // Re-queues through setCubeState so the next attempt runs on the GL thread.
        task.owner.setCubeState(task.enabled, task.animate);
    }
}
