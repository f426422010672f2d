package app.zalnovio.ai;

public class ResumeTask implements Runnable {
    @Override
    public void run() {
        owner.inputLocked = false;
        owner.renderer.setTurnState(false, null, false);
        // A remote turn hands activeIndex to the game and leaves inputLocked false.
        if (owner.remoteTurn) {
            owner.game.applyMoveResult(owner.renderer.activeIndex);
        } else {
            // Phase priority: gammonSprite gives 2, isSingleMove gives 1, otherwise 4. With no
            // dice shown, phase 5 follows instead.
            if (owner.renderer.diceSprite.visible) {
                owner.touchHandler.locked = true;
                if (owner.renderer.gammonSprite.visible) {
                    owner.game.gamePhase = 2;
                } else if (owner.game.isSingleMove) {
                    owner.game.gamePhase = 1;
                } else {
                    owner.game.gamePhase = 4;
                }
            } else {
                owner.renderer.showLegalMoves(owner.game.legalMoves);
                owner.game.gamePhase = 5;
            }
            // inputLocked, cleared at the start, is set again only on this local branch.
            owner.inputLocked = true;
            owner.game.canInteract = true;
        }
    }

    public final GameHost owner;

    public ResumeTask(GameHost h) {
        this.owner = h;
    }
}
