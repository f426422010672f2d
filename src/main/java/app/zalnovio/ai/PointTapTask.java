/*
 * Handles one tap on a board point for the local player. In gameState 7, a tap on a legal point
 * selects it and computes where it can go; in state 8, a tap on one of those destinations finishes
 * the move, and any other tap returns to state 7. A finished move is appended to moveHistory, sent
 * to the peer as a type 9 message and animated on the GL thread from the newly added entries.
 */
package app.zalnovio.ai;

import java.util.List;

/**
 * Processes a point tap: validates the tapped point against the current game
 * state, determines reachable destination points, and applies the chosen move.
 */
public class PointTapTask implements Runnable {
    public final GameController game;
    public final int point;

    public PointTapTask(GameController game, int point) {
        this.game = game;
        this.point = point;
    }

    @Override
    public void run() {
        // Taps are ignored while an undo from playNextMove is pending.
        if (game.movePending) {
            return;
        }
        if (game.gameState == 7) {
            if (game.legalPoints.contains(point)) {
                game.selectedPoint = point;
                game.ui.highlightPoints(null);
                int[] moves = GameController.collectMoves(game);
                GameController g = game;
                // Passes the moves already made this turn, from collectMoves, so only the
                // remaining dice are offered.
                int[] combo = g.rules.board.makeDiceCombo(g.dice[0], g.dice[1], moves);
                GameController g2 = game;
                g2.reachablePoints = g2.rules.board.getReachableTotals(point, combo, g2.moveSequences, moves);
                // When 0 is the only reachable value, the move completes on this tap without a
                // second one.
                if (game.reachablePoints.size() == 1 && game.reachablePoints.contains(0)) {
                    GameController g3 = game;
                    int[] m = g3.rules.board.findPath(g3.selectedPoint, 0, g3.moveSequences, GameController.collectMoves(g3));
                    // addDoubleMoves returns how many entries it appended, so animation starts at
                    // the history size minus that count.
                    int doubleOffset = game.rules.addDoubleMoves(game.moveHistory, m);
                    game.sendMessage(new Message(9, null, m));
                    GameController g5 = game;
                    GameView ui = g5.ui;
                    List<int[]> history = g5.moveHistory;
                    int startIndex = history.size() - doubleOffset;
                    ui.surfaceView.queueEvent(new MoveApplyTask(ui, history, startIndex));
                    return;
                }
                GameController g3 = game;
                g3.gameState = 8;
                GameView ui = g3.ui;
                ui.surfaceView.queueEvent(new ApplyStateTask(ui, game.selectedPoint, game.reachablePoints));
                return;
            }
            // A tap outside the legal set leaves the state unchanged and just re-enables input.
            game.ui.inputEnabled = true;
            return;
        }
        if (game.gameState == 8) {
            GameView ui = game.ui;
            // Clears the destination highlight before either outcome.
            ui.surfaceView.queueEvent(new ApplyStateTask(ui, -1, null));
            if (game.reachablePoints.contains(point)) {
                game.ui.highlightPoints(null);
                GameController g2 = game;
                int[] m = g2.rules.board.findPath(g2.selectedPoint, point, g2.moveSequences, GameController.collectMoves(g2));
                int doubleOffset = game.rules.addDoubleMoves(game.moveHistory, m);
                game.sendMessage(new Message(9, null, m));
                GameController g4 = game;
                GameView ui2 = g4.ui;
                List<int[]> history = g4.moveHistory;
                int startIndex = history.size() - doubleOffset;
                ui2.surfaceView.queueEvent(new MoveApplyTask(ui2, history, startIndex));
            } else {
                game.gameState = 7;
                game.ui.highlightPoints(game.legalPoints);
            }
        } else {
            game.ui.inputEnabled = true;
        }
    }
}
