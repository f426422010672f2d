/*
 * Shows the round result on the GL thread after GameView.setTurnState queues it, or hides it.
 * Showing waits for a ready, idle renderer and for more than 800 ms since frameTimeMs, so a result
 * never appears right after a frame. Until then it re-enters setTurnState through a TurnRetry
 * every 20 ms. Hiding happens at once.
 */
package app.zalnovio.ai;

// ---------------------------------------------------------------------------
// TurnTask — shows or hides the round result; showing waits until the
// renderer is idle and more than 800 ms have passed since its last frame.
// ---------------------------------------------------------------------------

public class TurnTask implements Runnable {
    public final GameView owner;
    public final boolean show;
    public final boolean won;
    public final String text;
    public final int points;
    public final int cubeValue;
    /**
     * Two-element copy made by setTurnState, so the caller's array is not shared.
     */
    public final int[] scores;

    public TurnTask(GameView owner, boolean show, boolean won, String text, int points, int cubeValue, int[] scores) {
        this.owner = owner;
        this.show = show;
        this.won = won;
        this.text = text;
        this.points = points;
        this.cubeValue = cubeValue;
        this.scores = scores;
    }

    @Override
    public void run() {
        if (show)
        {
            BoardRenderer renderer = owner.renderer;
            if (renderer.surfaceReady && renderer.isIdle())
            {
                long now = System.currentTimeMillis();
                // Example: if frameTimeMs was stamped 500 ms ago, the task retries every 20 ms
                // until about 300 ms more have passed.
                if (now - renderer.frameTimeMs > 800L) {
                    renderer.showRoundResult(true, won, text, points, cubeValue, scores);
                    return;
                }
            }

            owner.handler.postDelayed(new TurnRetry(this), 20L);
        } else
        {
            // Hiding skips the readiness checks and the delay.
            owner.renderer.showRoundResult(false, false, null, -1, -1, null);
        }
    }
}
