/*
 * Re-queues the same flag and dice through GameHost.setDiceSet, which copies the dice again.
 */
package app.zalnovio.ai;

public class MoveApplyRetry implements Runnable {
    public final MoveApply moveApply;

    public MoveApplyRetry(MoveApply moveApply) {
        this.moveApply = moveApply;
    }
    public void run() {
        moveApply.host.setDiceSet(moveApply.isPlayer, moveApply.dice);
    }
}
