/*
 * Restores a saved match on the GL thread after GameView.startGame queues it. Once the surface is
 * ready and idle, it rebuilds the points from the two count arrays, lays out the score panels and
 * labels, clears the turn flags, applies showUi, places the cube without animation, resets the
 * score markers, hides the roll control, dims undo and resign, and lets the controller act. If the
 * renderer is not ready, MatchRestoreRetry calls startGame again after 20 ms, which queues a fresh
 * task built from the same arrays.
 */
package app.zalnovio.ai;

import app.graphics.GlColors;

// ---------------------------------------------------------------------------
// MatchRestoreTask — rebuilds the board from a restored game state and
// re-renders positions and score panels once the renderer is ready;
// retries every 20 ms otherwise.
// ---------------------------------------------------------------------------

public class MatchRestoreTask implements Runnable
{
    public final GameView owner;
    public final int[] whitePoints;
    public final int[] blackPoints;
    public final String[] names;
    public final int[] scores;
    public final boolean showUi;
    public final int cubeValue;
    public final int cubeOwner;

    public MatchRestoreTask(GameView owner, int[] whitePoints, int[] blackPoints, String[] names, int[] scores, boolean showUi, int cubeValue, int cubeOwner) {
        this.owner = owner;
        this.whitePoints = whitePoints;
        this.blackPoints = blackPoints;
        this.names = names;
        this.scores = scores;
        this.showUi = showUi;
        this.cubeValue = cubeValue;
        this.cubeOwner = cubeOwner;
    }

    @Override
    public void run()
    {
        if (owner.renderer.surfaceReady && owner.renderer.isIdle())
        {
            // Points are rebuilt before the score panels, and clearTurnFlags runs before showUi
            // and the cube are set; RoundStartTask ends with the same sequence.
            owner.renderer.rebuildPoints(whitePoints, blackPoints);
            owner.renderer.layoutScorePanels(names, scores);
            owner.renderer.layoutScoreLabels();
            owner.renderer.clearTurnFlags();
            owner.renderer.showUi = showUi;
            owner.renderer.showDoublingCube(cubeValue, cubeOwner, false);
            owner.renderer.initScoreMarkers();
            owner.renderer.setRollEnabled(false, false);
            owner.renderer.undoButton.color = GlColors.DISABLED;
            owner.renderer.resignButton.color = GlColors.DISABLED;
            // Raised only after the board is fully restored, so the controller does not continue
            // before the board matches the saved state.
            owner.match.canAct = true;
        } else
        {
            owner.handler.postDelayed(new MatchRestoreRetry(this), 20L);
        }
    }
}
