package app.zalnovio.board;

import app.util.AppUtil;

public class ApplyMoveTask implements Runnable {

    public final GameEngine owner;

    public ApplyMoveTask(GameEngine owner) { this.owner = owner; }

    @Override
    public void run() {
        // Each history entry holds a tag at [0] and two move values at [1] and [2]. Tag 2 in entry
        // 0 undoes an opponent move and ends with ownTurn false. Any other tag undoes an own move
        // and ends with ownTurn true.
        if (owner.moveHistory.get(0)[0] == 2) {
            owner.presenter.highlightCells(null);
            // getFromEnd(list, 1) is the last entry, 2 the one before it. When the
            // last entry carries the other tag (a hit), the move values come from the one before
            // it and the call gets true. Otherwise the last entry is used with false.
            if (owner.moveHistory.size() > 1 && ((int[])AppUtil.getFromEnd(owner.moveHistory, 1))[0] == 1) {
                int currentMoves[] = (int[])AppUtil.getFromEnd(owner.moveHistory, 2);
                owner.board.board.undoOpponentMove(currentMoves[1], currentMoves[2], true);
            }
            else {
                int currentMoves[] = (int[])AppUtil.getFromEnd(owner.moveHistory, 1);
                owner.board.board.undoOpponentMove(currentMoves[1], currentMoves[2], false);
            }
            owner.board.board.ownTurn = false;
        }
        else {
            if (owner.moveHistory.size() > 1 && ((int[])AppUtil.getFromEnd(owner.moveHistory, 1))[0] == 2) {
                int currentMoves[] = (int[])AppUtil.getFromEnd(owner.moveHistory, 2);
                owner.board.board.undoOwnMove(currentMoves[1], currentMoves[2], true);
            }
            else {
                int currentMoves[] = (int[])AppUtil.getFromEnd(owner.moveHistory, 1);
                owner.board.board.undoOwnMove(currentMoves[1], currentMoves[2], false);
            }
            owner.board.board.ownTurn = true;
        }

        // Queue the redraw loop
        owner.presenter.surfaceView.queueEvent(new RedrawLoopTask(owner.presenter));
    }
}
