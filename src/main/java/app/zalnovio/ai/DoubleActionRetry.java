/*
 * Re-queues the show case through GameHost.setDoubleOffer with the same message and remote flag.
 */
package app.zalnovio.ai;

public class DoubleActionRetry implements Runnable {

    public final DoubleAction doubleAction;

    public DoubleActionRetry(DoubleAction doubleAction) {
        this.doubleAction = doubleAction;
    }

    public void run() {
        doubleAction.host.setDoubleOffer(true, doubleAction.message, doubleAction.remote);
    }

}
