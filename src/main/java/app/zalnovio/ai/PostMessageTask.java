package app.zalnovio.ai;

/**
 * Wraps renderer.showDoubleResponse for GameHost, so the call can be queued with arguments fixed
 * at construction.
 */
public class PostMessageTask implements Runnable {
    public final GameHost view;

    public final boolean flag;

    public final String text;

    public final boolean enabled;

    public PostMessageTask(GameHost boardView, boolean flagValue, String msg, boolean enabledValue) {
        this.view = boardView;
        this.flag = flagValue;
        this.text = msg;
        this.enabled = enabledValue;
    }

    @Override
    public void run() {
        this.view.renderer.showDoubleResponseDialog(this.flag, this.text, this.enabled);
    }
}
