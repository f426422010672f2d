package app.zalnovio.ai;

/**
 * Forwards a permission result to layoutScorePanels. Both arrays are kept by reference, not
 * copied.
 */
public class PermissionResultTask implements Runnable {
    @Override
    public void run() {
        host.renderer.layoutScorePanels(permissions, grantResults);
    }

    public final String[] permissions;
    public final GameView host;
    public final int[] grantResults;

    public PermissionResultTask(GameView host, String[] permissions, int[] grantResults) {
        this.host = host;
        this.permissions = permissions;
        this.grantResults = grantResults;
    }
}
