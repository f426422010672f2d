package app.zalnovio.ai;

// Re-issues GameView.setOpponentDie for a task that was not ready yet.
public class DieSetRetry implements Runnable {
    public final DieSetTask task;

    public DieSetRetry(DieSetTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        // Going back through setOpponentDie queues the next check on the GL thread again.
        task.owner.setOpponentDie(task.ownRoll, task.value);
    }
}
