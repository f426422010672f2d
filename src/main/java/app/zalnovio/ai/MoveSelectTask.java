/*
 * Handles a tap in the two-tap move selection of a GameSession. In phase 5, a tap on a legal point
 * is stored in lastMove and its reachable targets are computed. Phase 6 treats the next tap as the
 * target. A completed move is resolved by findPath, added to moveHistory, sent as Message 9 and
 * animated by a queued PositionSet.
 */
package app.zalnovio.ai;

import app.coeffs.DiceSolver;

public class MoveSelectTask implements Runnable {
    public final int pointIndex;
    public final GameSession matchState;

    public MoveSelectTask(GameSession game, int point) {
        this.matchState = game;
        this.pointIndex = point;
    }

    @Override
    public void run() {
        // Taps are ignored while a move is animating.
        if (this.matchState.isMoving) {
            return;
        }
        if (this.matchState.gamePhase == 5) {
            if (this.matchState.legalMoves.contains(this.pointIndex)) {
                this.matchState.lastMove = this.pointIndex;
                final GameHost view = this.matchState.view;
                view.applyHoldSelection(null);
                int[] steps = GameSession.collectMoveSteps(this.matchState);
                final DiceSolver.Board board = this.matchState.engine.board;
                int[] dice = this.matchState.dice;
                int[] combo = board.makeDiceCombo(dice[0], dice[1], steps);
                this.matchState.targetPoints = this.matchState.engine.board.getReachableTotals(this.pointIndex, combo, this.matchState.possibleMoves, steps);
                // If targetPoints is exactly {0}, the move completes on this tap with 0 as
                // destination. Any other set, including an empty one, switches to phase 6 and
                // highlights the targets.
                if (this.matchState.targetPoints.size() != 1 || !this.matchState.targetPoints.contains(0)) {
                    this.matchState.gamePhase = 6;
                    view.surfaceView.queueEvent(new ClearSelectionTask(view, this.matchState.lastMove, this.matchState.targetPoints));
                    return;
                }
                int[] pair = this.matchState.engine.board.findPath(this.matchState.lastMove, 0, this.matchState.possibleMoves, GameSession.collectMoveSteps(this.matchState));
                // PositionSet gets moveHistory.size() minus count as its start index, e.g. size 5
                // and count 2 give 3.
                int count = this.matchState.engine.addDoubleMoves(this.matchState.moveHistory, pair);
                this.matchState.sendMessage(new Message(9, null, pair));
                view.surfaceView.queueEvent(new PositionSet(view, this.matchState.moveHistory, this.matchState.moveHistory.size() - count));
                return;
            }
            // A tap outside legalMoves, or in any phase other than 5 or 6, only sets awaitingInput.
            this.matchState.view.awaitingInput = true;
            return;
        }
        if (this.matchState.gamePhase != 6) {
            this.matchState.view.awaitingInput = true;
            return;
        }
        final GameHost selectionView = this.matchState.view;
        // The target highlights are cleared before the tap is judged, whether or not it hits a
        // target.
        selectionView.surfaceView.queueEvent(new ClearSelectionTask(selectionView, -1, null));
        if (this.matchState.targetPoints.contains(this.pointIndex)) {
            this.matchState.view.applyHoldSelection(null);
            int[] pair = this.matchState.engine.board.findPath(this.matchState.lastMove, this.pointIndex, this.matchState.possibleMoves, GameSession.collectMoveSteps(this.matchState));
            int count = this.matchState.engine.addDoubleMoves(this.matchState.moveHistory, pair);
            this.matchState.sendMessage(new Message(9, null, pair));
            final GameHost moveView = this.matchState.view;
            moveView.surfaceView.queueEvent(new PositionSet(moveView, this.matchState.moveHistory, this.matchState.moveHistory.size() - count));
            return;
        }
        // A tap outside targetPoints drops the chosen source and returns to phase 5 with
        // legalMoves highlighted again.
        this.matchState.gamePhase = 5;
        this.matchState.view.applyHoldSelection(this.matchState.legalMoves);
    }
}
