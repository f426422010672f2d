package app.zalnovio.ai;

// ---------------------------------------------------------------------------
// MessageTask — records the auto-roll flag and shows or hides the resign
// response; showing waits until the renderer is idle and more than 800 ms
// have passed since its last frame.
// ---------------------------------------------------------------------------

public class MessageTask implements Runnable {
    public final GameView owner;
    public final boolean autoRoll;
    public final boolean show;
    public final String text;

    public MessageTask(GameView owner, boolean autoRoll, boolean show, String text) {
        this.owner = owner;
        this.autoRoll = autoRoll;
        this.show = show;
        this.text = text;
    }

    @Override
    public void run() {
        // Recorded on every run, including hides and retries, before any readiness check.
        owner.autoRoll = autoRoll;
        if (show) {
            BoardRenderer renderer = owner.renderer;
            // Unlike the dice tasks, this does not wait for dialogs to close.
            if (renderer.surfaceReady && renderer.isIdle()) {
                long now = System.currentTimeMillis();
                if (now - renderer.frameTimeMs > 800L) {
                    renderer.showResignResponse(true, text, autoRoll);
                    return;
                }
            }
            owner.handler.postDelayed(new MessageRetry(this), 20L);
        } else {
            // Hiding clears the auto-roll argument and happens immediately.
            owner.renderer.showResignResponse(false, null, false);
        }
    }
}
