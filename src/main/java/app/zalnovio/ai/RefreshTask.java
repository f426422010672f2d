/*
 * Hides the message dialog, then sets hasMoved on the touch handler.
 */
package app.zalnovio.ai;

public class RefreshTask implements Runnable {

    public final GameHost owner;

    public RefreshTask(GameHost owner) { this.owner = owner; }

    @Override
    public void run() {
        owner.renderer.showMessageDialog(false, null, null);
        owner.touchHandler.hasMoved = true;
    }
}
