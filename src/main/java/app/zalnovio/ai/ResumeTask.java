package app.zalnovio.ai;

public class ResumeTask implements Runnable {
    @Override
    public void run() {
        owner.awaitingInput = false;
        owner.renderer.setDoubleOffer(false, null, false);
        // A remote turn hands ringIndex to the session and leaves awaitingInput false.
        if (owner.remoteTurn) {
            owner.session.applyMoveResult(owner.renderer.ringIndex);
        } else {
            // Phase priority: die2Sprite gives 2, isSingleMove gives 1, otherwise 4. With no
            // dice shown, phase 5 follows instead.
            if (owner.renderer.doubleSprite.visible) {
                owner.touchHandler.hasMoved = true;
                if (owner.renderer.die2Sprite.visible) {
                    owner.session.gamePhase = 2;
                } else if (owner.session.isSingleMove) {
                    owner.session.gamePhase = 1;
                } else {
                    owner.session.gamePhase = 4;
                }
            } else {
                owner.renderer.highlightPoints(owner.session.legalMoves);
                owner.session.gamePhase = 5;
            }
            // awaitingInput, cleared at the start, is set again only on this local branch.
            owner.awaitingInput = true;
            owner.session.canInteract = true;
        }
    }

    public final GameHost owner;

    public ResumeTask(GameHost h) {
        this.owner = h;
    }
}
