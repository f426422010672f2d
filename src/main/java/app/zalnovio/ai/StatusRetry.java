package app.zalnovio.ai;

// Re-issues GameView.showStatus for a task that was not ready yet.
public class StatusRetry implements Runnable {
    public final StatusTask task;

    public StatusRetry(StatusTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        // Only a show request is retried, so show is always true here.
        task.owner.showStatus(true, task.text, task.value);
    }
}
