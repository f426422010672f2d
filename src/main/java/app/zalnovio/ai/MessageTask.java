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
        GameView gameview = owner;
        // Recorded on every run, including hides and retries, before any readiness check.
        gameview.autoRoll = autoRoll;
        if (show) {
            BoardRenderer renderer = gameview.renderer;
            // Unlike the dice tasks, this does not wait for dialogs to close.
            if (renderer.surfaceReady && renderer.isIdle()) {
                long now = System.currentTimeMillis();
                BoardRenderer boardrenderer = owner.renderer;
                if (now - boardrenderer.frameTimeMs > 800L) {
                    boardrenderer.showResignResponse(true, text, autoRoll);
                    return;
                }
            }
            owner.handler.postDelayed(new MessageRetry(this), 20L);
        } else {
            // Hiding clears the auto-roll argument and happens immediately.
            gameview.renderer.showResignResponse(false, null, false);
        }
    }
}
