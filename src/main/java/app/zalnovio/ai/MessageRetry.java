package app.zalnovio.ai;

// Re-issues GameView.showMessage for a task that was not ready yet.
public class MessageRetry implements Runnable {
    public final MessageTask task;

    public MessageRetry(MessageTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        // A retry only happens for a show request.
        task.owner.showMessage(true, task.text, task.autoRoll);
    }
}
