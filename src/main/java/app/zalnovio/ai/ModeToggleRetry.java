/*
 * Re-queues the same enable and moved flags through GameHost.setRolling.
 */
package app.zalnovio.ai;

public class ModeToggleRetry implements Runnable {
    public final ModeToggle modeToggle;

    public ModeToggleRetry(ModeToggle modeToggle) {
        this.modeToggle = modeToggle;
    }

    public void run() {
        modeToggle.host.setRolling(modeToggle.enable, modeToggle.moved);
    }
}
