package app.zalnovio.board;

public class ScrollTask implements Runnable {

    public final GamePresenter owner;

    public ScrollTask(GamePresenter owner) { this.owner = owner; }

    @Override
    public void run() {
        owner.inputEnabled = false;
        owner.renderer.showResignResponse(false, null, false);
        // Auto-play applies the move at pointerIndex directly, and rolling stays false. Otherwise
        // the double button or the highlighted cells in phase 5 take input, and rolling is set.
        if (owner.autoPlay) {
            owner.engine.applyMove(owner.renderer.pointerIndex);
        }
        else {
            if (owner.renderer.rollButton.visible)
                owner.touchHandler.game = true;
            else {
                owner.renderer.highlightPoints(owner.engine.legalSources);
                owner.engine.phase = 5;
            }
            owner.inputEnabled = true;
        }
    }
}
