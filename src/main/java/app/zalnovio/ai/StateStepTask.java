/*
 * Resumes a GameController from its current gameState after switching it to CPU host mode. It
 * marks the session as host and tags the first player's name. Except in state 1, it pushes copies
 * of names and scores to the UI on the GL thread. The state branches then restart the round from
 * stored preferences, reroll, re-show dice or prompts, or hand the turn to the engine.
 */
package app.zalnovio.ai;

import android.content.Context;
import android.content.SharedPreferences;

import app.graphics.GlColors;

public class StateStepTask implements Runnable {
    public final GameController session;

    public StateStepTask(GameController h) {
        session = h;
    }

    @Override
    public void run() {
        session.isHost = true;

        // The tag is appended on every run, so running twice tags the name twice.
        session.playerNames[0] = session.playerNames[0] + "(CPU)";

        if (session.gameState != 1) {
            GameView ui = session.ui;

            String[] names = session.playerNames;
            int[] scores = session.scores;

            // Copies are queued, so later changes to the session arrays do not alter this update.
            ui.surfaceView.queueEvent(new PermissionResultTask(ui,
                    new String[]{names[0], names[1]},
                    new int[]{scores[0], scores[1]}));
        }

        if (session.gameState == 1) {
            session.rollUntilDifferent();

            SharedPreferences pref = session.activity.getSharedPreferences(
                    "sharedPreferences_zalnovio", Context.MODE_PRIVATE);

            // Defaults apply when nothing is stored: match length 1, cube off, color index 2,
            // direction index 1.
            session.matchLength = pref.getInt("sharedPreferences_zalnovio_match_length", 1);

            session.cubeEnabled = (pref.getInt("sharedPreferences_zalnovio_doubling_cube_used",
                    0) != 0);

            int pieceColorIndex = pref.getInt("sharedPreferences_zalnovio_color_for_pieces", 2);

            int boardDirectionIndex = pref.getInt("sharedPreferences_zalnovio_board_direction",
                    1);

            session.ui.startRound(false, session.playerNames, session.matchLength,
                    session.cubeEnabled, pieceColorIndex, boardDirectionIndex);
        } else if (session.gameState == 2) {
            if (session.localTurn) {
                session.rollUntilDifferent();

                session.ui.setOpponentDie(false, session.dice[0]);
                session.ui.setCubeState(true, false);

                session.gameState = 4;
            } else {
                GameController.rollDice(session);

                // Whether the current dice are shown decides between handing play on in state 9
                // and the roll prompt in state 6.
                if (session.ui.renderer.showDiceCurrent) {
                    session.ui.renderer.boardReady = true;

                    session.gameState = 9;

                    session.ui.setDiceOrder(false, session.dice);
                } else {
                    session.ui.renderer.boardReady = false;

                    session.gameState = 6;

                    // When doubling is unavailable and no move exists, the dice order is set at
                    // once instead of showing the cube controls.
                    if (!session.canDoubleNow() && !session.rules.board.hasAnyMove()) {
                        session.ui.setDiceOrder(true, session.dice);
                    } else {
                        session.ui.renderer.resignButton.color = GlColors.WHITE;

                        session.ui.setCubeState(true, true);
                    }
                }
            }
        } else if (session.gameState == 5) {
            session.ui.setOpponentDie(false, session.dice[0]);
        } else if (session.gameState == 9) {
            session.handler.post(new AiTurnTask(session));
        }  else if (session.gameState == 10) {
            // An empty history means the engine must still choose. If it finds nothing, finishTurn
            // runs after 700 ms; a non-empty history resumes with playNextMove.
            if (session.moveHistory.isEmpty()) {
                session.rules.chooseMove(session.moveHistory, session.dice[0], session.dice[1], 3);

                if (!session.moveHistory.isEmpty()) {
                    session.ui.applyMoves(session.moveHistory, 0);
                } else {
                    session.handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            session.finishTurn();
                        }
                    }, 700);
                }
            } else session.playNextMove();
        } else if (session.gameState == 13) {
            session.ui.renderer.boardReady = false;

            int level = session.unitValue;

            // winGame is true unless the stake keeps scores[0] short of the match and unitValue is
            // below estimateOutcome. Example: multiplier 2, unitValue 1, scores[0] 3 and
            // matchLength 5 give 5 < 5, which is false, so winGame is true.
            boolean winGame = !(session.multiplier * level + session.scores[0] < session.matchLength
                    && level < session.rules.estimateOutcome(session.moveHistory,
                    session.startsFirst ? session.dice : null));

            if (!winGame) session.gameState = 6;

            session.ui.showMessage(true, session.playerNames[0], winGame);

        } else if (session.gameState == 14) {
            session.ui.renderer.boardReady = false;

            // The static canOfferDouble check picks between state 6 with a doubled checker value
            // and state 3.
            if (GameController.canOfferDouble(session)) {
                session.gameState = 6;

                session.ui.moveChecker(session.multiplier * 2, 5);
            } else {
                session.gameState = 3;

                session.ui.moveChecker(64, 1);
            }
        }
    }
}
