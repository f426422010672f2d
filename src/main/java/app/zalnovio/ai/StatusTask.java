package app.zalnovio.ai;

// ---------------------------------------------------------------------------
// StatusTask — shows or hides the status text; showing waits until the
// renderer is idle and more than 800 ms have passed since its last frame.
// ---------------------------------------------------------------------------

public class StatusTask implements Runnable {
    public final GameView owner;
    public final boolean show;
    public final String text;
    public final int value;

    public StatusTask(GameView owner, boolean show, String text, int value) {
        this.owner = owner;
        this.show = show;
        this.text = text;
        this.value = value;
    }

    @Override
    public void run() {
        if (show) {
            BoardRenderer renderer = owner.renderer;
            if (renderer.surfaceReady && renderer.isIdle()) {
                long now = System.currentTimeMillis();
                // Example: with frameTimeMs 1000 and now 1700, only 700 ms have passed, so this
                // waits and retries.
                if (now - renderer.frameTimeMs > 800L) {
                    renderer.showResignOffer(true, text, value);
                    return;
                }
            }
            owner.handler.postDelayed(new StatusRetry(this), 20L);
        } else {
            // Hiding happens at once, with no readiness wait.
            owner.renderer.showResignOffer(false, null, -1);
        }
    }
}
