package app.zalnovio.board;

public class ScrollTask implements Runnable {

    public final GamePresenter owner;

    public ScrollTask(GamePresenter owner) { this.owner = owner; }

    @Override
    public void run() {
        owner.inputEnabled = false;
        owner.renderer.showResignResponse(false, null, false);
        // A resignation the CPU accepted is scored at pointerIndex, and input stays off. Otherwise
        // the cube (while the roll button shows) or the highlighted cells in phase 5 take input.
        if (owner.resignAccepted) {
            owner.engine.applyResign(owner.renderer.pointerIndex);
        }
        else {
            if (owner.renderer.rollButton.visible)
                owner.touchHandler.cubeArmed = true;
            else {
                owner.renderer.highlightPoints(owner.engine.legalSources);
                owner.engine.phase = 5;
            }
            owner.inputEnabled = true;
        }
    }
}
