/*
 * Handles a tap on a board point in two steps driven by engine.phase. In phase 5 the tap picks a
 * source, in phase 6 it picks a target, and in any other phase it only re-enables input. A picked
 * source gets legalTargets from the dice still unused after this turn's moves. A picked target, or
 * a source whose only target is 0, becomes a path that addDoubleMoves appends to moveHistory and
 * that is then animated.
 */
package app.zalnovio.board;

public class PickTask implements Runnable {
    public final GameEngine engine;
    public final int point;

    public PickTask(GameEngine engine, int point) {
        this.engine = engine;
        this.point = point;
    }

    @Override
    public void run() {
        // Taps are dropped while inputLock is set, and input is not re-enabled.
        if (engine.inputLock) {
            return;
        }
        int phase = engine.phase;
        if (phase == 5) {
            if (!engine.legalSources.contains(point)) {
                // A point with no legal move re-enables input and stays in phase 5.
                engine.presenter.inputEnabled = true;
                return;
            }

            engine.turnIdx = point;
            engine.presenter.highlightCells(null);
            // Dice already used by earlier moves this turn are removed by way of the expanded move
            // list.
            int[] committed = engine.getExpandedMoves();
            int[] dieArray = engine.board.board.makeDiceCombo(engine.dice[0], engine.dice[1], committed);
            engine.legalTargets = engine.board.board.getReachableTotals(point, dieArray, engine.turnMoves, committed);
            // When 0 is the only reachable target, the move is made at once with no second tap.
            if (engine.legalTargets.size() == 1 && engine.legalTargets.contains(0)) {
                int[] move = engine.board.board.findPath(engine.turnIdx, 0, engine.turnMoves, engine.getExpandedMoves());
                int dieUsed = engine.board.addDoubleMoves(engine.moveHistory, move);
                // Animation starts at the first entry addDoubleMoves appended, which is the list
                // size minus dieUsed.
                engine.presenter.surfaceView.queueEvent(new GamePresenter.AnimateMovesTask(engine.presenter, engine.moveHistory, engine.moveHistory.size() - dieUsed));
            } else {
                engine.phase = 6;
                engine.presenter.surfaceView.queueEvent(new NotifyBoardTask(engine.presenter, engine.turnIdx, engine.legalTargets));
            }
        } else if (phase == 6) {
            // Shown targets are cleared before either branch runs.
            engine.presenter.surfaceView.queueEvent(new NotifyBoardTask(engine.presenter, -1, null));
            if (engine.legalTargets.contains(point)) {
                engine.presenter.highlightCells(null);
                int[] move = engine.board.board.findPath(engine.turnIdx, point, engine.turnMoves, engine.getExpandedMoves());
                int dieUsed = engine.board.addDoubleMoves(engine.moveHistory, move);
                engine.presenter.surfaceView.queueEvent(new GamePresenter.AnimateMovesTask(engine.presenter, engine.moveHistory, engine.moveHistory.size() - dieUsed));
            } else {
                // Tapping anything but a target drops the source and goes back to picking sources.
                engine.phase = 5;
                engine.presenter.highlightCells(engine.legalSources);
            }
        } else {
            engine.presenter.inputEnabled = true;
        }
    }
}
