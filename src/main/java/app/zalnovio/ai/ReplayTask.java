package app.zalnovio.ai;

import app.graphics.GlColors;

public class ReplayTask implements Runnable {

    public final BoardView owner;

    public ReplayTask(BoardView owner) { this.owner = owner; }

    @Override
    public void run() {
        // Resets the two button colours and hides the double confirmation before touch input
        // resumes.
        owner.renderer.acceptButton.color = owner.renderer.confirmButton.color = GlColors.WHITE;
        owner.renderer.showDoubleConfirm(false);
        owner.touchHandler.game = true;
    }
}
