package app.zalnovio.ai;

// Re-issues GameView.setDiceOrder for a task that was not ready yet.
public class DiceOrderRetry implements Runnable {
    public final DiceOrderTask task;

    public DiceOrderRetry(DiceOrderTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        // setDiceOrder copies the dice again and re-queues them on the GL thread.
        task.owner.setDiceOrder(task.intro, task.dice);
    }
}
