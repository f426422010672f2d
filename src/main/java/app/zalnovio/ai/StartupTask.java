/*
 * When either score has reached matchLength, this ends the match: it dims undo and resign, turns
 * off rolling, opens the result dialog and sets canAct. Otherwise it resets for another round,
 * after first setting gameState to 3 for a host or 2 otherwise.
 */
package app.zalnovio.ai;

import app.graphics.GlColors;

public class StartupTask implements Runnable {
    public final GameController owner;

    public StartupTask(GameController h) {
        owner = h;
    }

    @Override
    public void run() {
        owner.gameState = (owner.isHost ? 3 : 2);

        if (owner.scores[0] >= owner.matchLength || owner.scores[1] >= owner.matchLength) {
            GameView ui = owner.ui;

            BoardRenderer renderer = ui.renderer;

            // Undo and resign end up holding the same GlColors.DISABLED array reference.
            float[] col = renderer.undoButton.color = GlColors.DISABLED;

            renderer.resignButton.color = col;

            renderer.setRollEnabled(false, false);

            int[] s = ui.match.scores;

            // The result is read from ui.match.scores, not owner.scores, and counts as won only
            // when index 1 is strictly greater.
            boolean won = (s[1] > s[0]);

            ui.handler.post(new ShowResultDialogTask(ui, won));

            owner.canAct = true;
        } else owner.reset(false);
    }
}
