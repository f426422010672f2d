package app.zalnovio.ai;

// Re-issues GameView.showStatus for a task that was not ready yet.
public class StatusRetry implements Runnable {
    public final StatusTask task;

    public StatusRetry(StatusTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        StatusTask statusTask = task;
        // Only a show request is retried, so show is always true here.
        statusTask.owner.showStatus(true, statusTask.text, statusTask.value);
    }
}
