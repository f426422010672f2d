/*
 * Re-queues the show with the same name and direction through GameHost.setTurnMessage.
 */
package app.zalnovio.ai;

public class ResultActionRetry implements Runnable {
    public final ResultAction resultAction;

    public ResultActionRetry(ResultAction resultAction) {
        this.resultAction = resultAction;
    }

    public void run() {
        resultAction.host.setTurnMessage(true, resultAction.name, resultAction.direction);
    }
}
