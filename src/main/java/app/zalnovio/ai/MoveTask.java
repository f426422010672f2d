/*
 * Resumes a GameSession's turn according to engine.board.ownTurn. When ownTurn is false, it
 * recomputes the highlighted totals from the steps already made, whitens the resign sprite and
 * greys the undo sprite if no step exists. When ownTurn is true and pendingRoll is set, an empty
 * history lets the engine choose and animate moves, while a non-empty one is taken back through
 * applyOpponentMove.
 */
package app.zalnovio.ai;

import app.graphics.GlColors;

public class MoveTask implements Runnable {
    public final GameSession game;

    public MoveTask(GameSession s) {
        game = s;
    }

    @Override
    public void run() {
        if (!game.engine.board.ownTurn) {
            int[] moves = GameSession.collectMoveSteps(game);

            game.gamePhase = 5;

            int[] combos = game.engine.board.makeDiceCombo(game.dice[0], game.dice[1], moves);

            game.legalMoves = game.engine.board.collectScoringTotals(game.possibleMoves, combos,
                    moves);

            game.view.applyHoldSelection(game.legalMoves);

            // The chained assignment yields WHITE, which is reused below for an enabled undo
            // sprite.
            float[] col = game.view.renderer.resignSprite.color = GlColors.WHITE;

            if (game.moveHistory.isEmpty()) {
                game.view.renderer.undoSprite.color = GlColors.DISABLED;
            } else game.view.renderer.undoSprite.color = col;

            game.isMoving = false;
        } else {
            if (game.pendingRoll) {
                if (game.moveHistory.isEmpty()) {
                    game.isMoving = false;

                    game.engine.chooseMove(game.moveHistory,
                            game.dice[0], game.dice[1], 3);

                    game.view.queueMoves(game.moveHistory, 0);
                } else game.applyOpponentMove();
            } else game.isMoving = false;

            game.canInteract = true;
        }
    }
}
