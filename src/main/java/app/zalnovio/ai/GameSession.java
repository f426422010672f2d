/*
 * Runs one networked two-player match over a Bluetooth object stream, keeping the board engine,
 * score, cube and turn phase in step with a remote peer. The constructor starts a worker
 * HandlerThread, sends the match settings as message type 1, starts the read loop and deals the
 * opening roll. Incoming messages are read one at a time on the connection's read handler and
 * dispatched by type once the view is idle. Engine work such as move search, turn end and undo
 * runs on the worker handler, and drawing is queued to the GL surface. canInteract, isMoving and
 * gamePhase are the shared state that decides which step may run next.
 */
package app.zalnovio.ai;

import android.app.Activity;
import android.os.Handler;
import android.os.HandlerThread;

import com.altelix.bbackgammon.ThisApp;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Random;
import java.util.Set;

import app.ads.AdManager;
import app.coeffs.DiceSolver;
import app.util.AppUtil;
import app.dialogs.BluetoothConnection;
import app.graphics.GlColors;
import lib.gl.GlUtil;

public class GameSession {
    public Activity activity;
    public DiceSolver engine;

    /**
     * Totals to highlight, as returned by collectScoringTotals; null after resetGame until a
     * turn's moves are prepared.
     */
    public Set<Integer> legalMoves;

    public String[] playerNames;
    public Set<Integer> targetPoints;
    public List<int[]> possibleMoves;
    public boolean active;
    /**
     * Two-element match score, replaced by a new zeroed array on a full reset.
     */
    public int[] points;
    /**
     * Set by decideFirstPlayer when dice[0] beats dice[1]; cleared on every reset.
     */
    public boolean firstPlayerWon;
    /**
     * Set when a game ends while the other side already stands at matchLength - 1; until then
     * canOfferDouble refuses offers whenever points[1] is at matchLength - 1. Only a full reset
     * clears it.
     */
    public boolean matchPoint;
    /**
     * Stake multiplier; starts at 1 and doubles on each beginTurn(true).
     */
    public int cubeValue;
    /**
     * Cube state code: canOfferDouble allows offers only in modes 1 and 4, beginTurn(true) sets 5
     * and an incoming type 5 message sets 3.
     */
    public int cubeMode;
    public int matchLength;
    public boolean doublingEnabled;
    public Handler handler;
    public HandlerThread workerThread;
    /**
     * Rematch handshake: [0] is set by a local syncReady(null), [1] by the peer's type 12 message,
     * and both true starts a new match.
     */
    public boolean[] readyFlags;
    public BluetoothConnection connection;
    public GameHost view;
    /**
     * Makes view.checkDisconnect run at most once even when both the read and the write path fail.
     */
    public boolean connectionLost;
    public boolean pendingRoll;
    /**
     * Turn phase code shared with the view and the message switch; resetGame returns it to 1, or
     * to 2 when pendingRoll is set.
     */
    public int gamePhase;
    public boolean isSingleMove;
    /**
     * -1 until the first roll; every roll assigns a new array instead of writing into this one.
     */
    public int[] dice;
    public int lastMove;
    public AdManager adManager;
    /**
     * Steps of the current turn as {type, from, to}; applyOpponentMove undoes with
     * undoOpponentMove when the first entry has type 2 and with undoOwnMove otherwise. Cleared at
     * turn end and on reset.
     */
    public List<int[]> moveHistory;
    /**
     * True while an undo is in progress; message dispatch keeps waiting until it clears.
     */
    public boolean isMoving;
    /**
     * Consecutive I/O failures, shared by the read and write paths and reset on any success; after
     * 10 the connection is marked lost.
     */
    public int retryCount;
    /**
     * Gate for incoming message dispatch: dispatch clears it, and the handler that completes the
     * step sets it again.
     */
    public boolean canInteract;
    /**
     * Up to 12 recent roll flags, true for a double that was kept, which rollDice reads to limit
     * doubles.
     */
    public LinkedList<Boolean> rollHistory;
    /**
     * -1 when there is no offer; a type 7 message stores its extras[0] here.
     */
    public int pendingOffer;
    public int gameNumber;

    public GameSession(Activity activity, int matchLength, boolean doublingEnabled, int pieceColorIndex, int boardDirectionIndex) {
        points = new int[2];
        firstPlayerWon = false;
        matchPoint = false;
        cubeValue = 1;
        cubeMode = 1;
        workerThread = new HandlerThread("AlgorithmHandlerThread");
        readyFlags = new boolean[2];
        connectionLost = false;
        pendingRoll = false;
        gamePhase = 1;
        isSingleMove = true;
        dice = new int[]{-1, -1};
        lastMove = -1;
        moveHistory = new ArrayList<>();
        isMoving = false;
        retryCount = 0;
        canInteract = false;
        rollHistory = new LinkedList<>();
        pendingOffer = -1;
        gameNumber = 1;

        adManager = new AdManager(activity, "YOUR_AD_UNIT_ID");
        this.activity = activity;
        active = true;

        this.matchLength = matchLength;
        this.doublingEnabled = doublingEnabled;

        engine = new DiceSolver();

        // getLooper returns null for a thread that has not started, so the thread must start
        // before the Handler is bound to its loop.
        workerThread.start();
        handler = new Handler(workerThread.getLooper());

        // Uses the first connection held by the application object; every send and read checks
        // connection.connected before touching its streams.
        connection =
                ((ThisApp) activity.getApplicationContext()).connections.get(0);

        String[] names = new String[2];

        // The local name comes from preferences and is empty when none is stored; the peer's name
        // falls back to "Client".
        names[0] = activity.getSharedPreferences("sharedPreferences_name", 0).getString("sharedPreferences_name_username", "");

        String userName = connection.userName;

        names[1] = userName == null ? "Client" : userName;

        playerNames = names;

        // The view must exist before resetGame runs and before any message is dispatched, since
        // both write to it.
        view = new GameHost(this, activity, matchLength, doublingEnabled, pieceColorIndex,
                boardDirectionIndex);

        // Type 1 gives the peer the names and the settings as {matchLength, doubling 0/1,
        // pieceColorIndex, boardDirectionIndex}.
        sendMessage(new Message(1, playerNames,
                new int[]{matchLength, doublingEnabled ? 1 : 0, pieceColorIndex, boardDirectionIndex}));

        receiveMessages();

        // The opening roll is sent as type 2 while canInteract is still false, so no peer message
        // is handled mid-setup.
        resetGame(true);

        // Until this point, dispatch re-polls every 10 ms instead of handling messages.
        canInteract = true;
    }

    /**
     * Rolls two dice. If this side already kept more than one double among its earlier rollHistory
     * entries, a new double is rerolled until the dice differ. Example: with history [T,F,T,F] a
     * double scans indices 2 and 0, counts 2 and is rerolled, and false is appended. The final
     * dice go to the peer as type 2.
     */
    public static void rollDice(GameSession s) {
        Random rand = new Random(new Random().nextLong());

        s.dice = new int[]{
                rand.nextInt(6) + 1,
                rand.nextInt(6) + 1
        };

        // Dropping the oldest entry before appending caps the history at 12 entries.
        if (s.rollHistory.size() > 11) {
            s.rollHistory.removeFirst();
        }

        if (s.dice[0] == s.dice[1]) {
            int doubles = 0;

            // every second entry belongs to this side's earlier rolls
            for (int j = s.rollHistory.size() - 2; j >= 0; j -= 2) {
                if (s.rollHistory.get(j)) doubles++;
            }

            if (doubles > 1) {
                while (s.dice[0] == s.dice[1]) {
                    s.dice = new int[]{
                            rand.nextInt(6) + 1,
                            rand.nextInt(6) + 1
                    };
                }

                // The rerolled result is not a double, so it is recorded as false and does not
                // count toward the limit.
                s.rollHistory.addLast(false);
            } else s.rollHistory.addLast(true);

            s.sendMessage(new Message(2, null, s.dice));

            return;
        }

        s.rollHistory.addLast(false);

        s.sendMessage(new Message(2, null, s.dice));
    }

    /**
     * Runs an AiTurnAltTask on the worker thread, keeping engine work off the caller's thread.
     */
    public static void scheduleTurn(final GameSession s) {
        s.handler.post(new AiTurnAltTask(s));
    }

    /**
     * True when the cube alone lets points[0] reach matchLength, e.g. matchLength 5, points[0] 4,
     * cubeValue 1. Otherwise it uses a network evaluation above -0.65 for a position that is not a
     * race, or simulateWinRate above 0.38 in a race.
     */
    public static boolean shouldDouble(GameSession s) {
        if (s.points[0] + s.cubeValue >= s.matchLength) return true;

        if (!s.engine.board.isRace()) {
            if (s.engine.network.evaluate(s.engine.board) > -0.65) return true;
        }

        return s.engine.board.isRace() && s.engine.simulateWinRate() > 0.38;
    }

    /**
     * Flattens the from/to pairs of every history entry whose type matches the first entry's type.
     * For example, {2,24,20},{2,20,15},{1,6,3} gives {24,20,20,15}, and an empty history gives an
     * empty array. The first pass only sizes the array.
     */
    public static int[] collectMoveSteps(GameSession s) {
        List<int[]> source = s.moveHistory;

        int[] steps = new int[0];

        if (!source.isEmpty()) {
            int count = 0;

            for (int[] step : source)
                if (step[0] == source.get(0)[0]) count++;

            steps = new int[count * 2];

            int idx = 0;

            for (int[] step : source) {
                if (step[0] == source.get(0)[0]) {
                    steps[idx * 2] = step[1];
                    steps[idx * 2 + 1] = step[2];
                    idx++;
                }
            }
        }

        return steps;
    }

    /**
     * True only when the first history entry has type 2, the same test applyOpponentMove uses to
     * pick undoOpponentMove.
     */
    public boolean headIsRoll() {
        return !moveHistory.isEmpty() && moveHistory.get(0)[0] == 2;
    }

    /**
     * Allows an offer only when doubling is on and the cube is in mode 1 or 4. While matchPoint is
     * unset and points[1] sits at matchLength - 1, offers are refused. Otherwise the doubled stake
     * must not take points[0] to the match length: matchLength 7, points[0] 5 and cubeValue 2 give
     * 7 < 7, which is false.
     */
    public boolean canOfferDouble() {
        if (!doublingEnabled) return false;

        if (cubeMode == 1 || cubeMode == 4) {
            if (!matchPoint && points[1] == matchLength - 1) return false;

            return points[0] + cubeValue < matchLength;
        }

        return false;
    }

    /**
     * Reads one object on the read handler, then posts its dispatch to the same handler. The next
     * read is posted only after that dispatch finishes, so messages are handled strictly in order
     * and one at a time.
     */
    public void receiveMessages() {
        if (!active || !connection.connected) return;

        connection.readHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    final Message message = (Message) connection.input.readObject();

                    // A session that ended while blocked in readObject drops the message.
                    if (!active) return;

                    if (message != null) {
                        retryCount = 0;

                        connection.readHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                // Dispatch needs a live game, no undo in progress, no open dialog
                                // and canInteract; failing any of these, this same runnable
                                // re-posts itself every 10 ms.
                                boolean playable = view.gameActive && canInteract &&
                                        !isMoving && !view.renderer.dialogShown;

                                if (playable) {
                                    // Cleared before the switch so the next dispatch waits until
                                    // the step started here sets it again.
                                    canInteract = false;

                                    switch (message.type) {
                                        case 3:
                                            if (gamePhase == 1) gamePhase = 2;

                                            view.setDiceValue(false, dice[1]);
                                            break;

                                        case 4:
                                            view.renderer.boardReady = true;

                                            gamePhase = 8;

                                            view.setDiceSet(false, dice);
                                            break;

                                        case 5:
                                            view.renderer.boardReady = false;

                                            gamePhase = 10;

                                            cubeMode = 3;

                                            // The peer offers the doubled cube; cubeMode 3 keeps
                                            // canOfferDouble false meanwhile.
                                            view.applyDieMove(cubeValue * 2, 3);
                                            break;

                                        case 6:
                                            boolean accepted = (message.extras[0] != 0);

                                            view.renderer.boardReady = false;

                                            if (accepted) {
                                                gamePhase = 4;

                                                view.applyDieMove(cubeValue * 2, 5);
                                            } else {
                                                gamePhase = 1;

                                                view.applyDieMove(64, 1);
                                            }
                                            break;

                                        case 7:
                                            view.renderer.boardReady = false;
                                            gamePhase = 9;
                                            pendingOffer = message.extras[0];

                                            view.setTurnMessage(true, playerNames[1],
                                                    pendingOffer);
                                            break;

                                        case 8:
                                            boolean answer = (message.extras[0] != 0);

                                            view.renderer.boardReady = false;

                                            if (answer) {
                                                gamePhase = 1;

                                                view.setDoubleOffer(true, playerNames[1], true);
                                            } else {
                                                // After a declined offer the phase comes from what
                                                // is on screen. Double sprite and second die shown
                                                // gives 2; double sprite alone gives 1 for a single
                                                // move or 4 otherwise; no double sprite gives 5.
                                                if (view.renderer.doubleSprite.visible) {
                                                    if (view.renderer.die2Sprite.visible) {
                                                        gamePhase = 2;
                                                    } else if (isSingleMove) {
                                                        gamePhase = 1;
                                                    } else gamePhase = 4;
                                                } else gamePhase = 5;
                                                view.setDoubleOffer(true, playerNames[1], false);
                                            }
                                            break;

                                        case 9:
                                            view.renderer.boardReady = true;

                                            gamePhase = 8;

                                            // addSingleMoves appends the peer's steps and returns
                                            // how many it added, so only the new steps are
                                            // animated: with 2 steps already queued and 3 added,
                                            // animation starts at index 2.
                                            int added = engine.addSingleMoves(moveHistory, message.extras);

                                            if (!moveHistory.isEmpty())
                                                view.queueMoves(moveHistory, moveHistory.size() - added);
                                            break;

                                        case 10:
                                            gamePhase = 8;

                                            applyOpponentMove();
                                            break;

                                        case 11:
                                            finishTurn();
                                            break;

                                        case 12:
                                            syncReady(message);
                                            break;
                                    }

                                    // Chains the next blocking read only after this message has
                                    // been handled.
                                    receiveMessages();
                                } else if (active) {
                                    connection.readHandler.postDelayed(this, 10);
                                }
                            }
                        });
                    }
                } catch (Exception e) {
                    // A read failure retries up to 10 consecutive times. After that the link is
                    // marked down and the disconnect check runs once.
                    if (active && retryCount++ < 10) receiveMessages();
                    else if (connection.connected) {
                        connection.connected = false;

                        if (active && !connectionLost) {
                            connectionLost = true;
                            view.checkDisconnect();
                        }
                    }
                }
            }
        });
    }

    /**
     * A null message stands for the local player being ready and a non-null one for the peer's
     * type 12. When both flags are set, the worker clears them, sends type 12, fully resets the
     * match and reopens dispatch. A lone local ready only unlocks the board.
     */
    public void syncReady(Message message) {
        if (message == null) readyFlags[0] = true;
        else readyFlags[1] = true;

        if (readyFlags[0] && readyFlags[1]) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    readyFlags = new boolean[2];

                    sendMessage(new Message(12, null, null));

                    resetGame(true);

                    canInteract = true;
                }
            });
        } else if (message == null) {
            view.renderer.boardReady = true;
            view.awaitingInput = false;
        }
    }

    /**
     * dice[0] above dice[1] makes this side prepare its own moves; the opening roll from resetGame
     * never ties.
     */
    public void decideFirstPlayer() {
        canInteract = true;
        firstPlayerWon = dice[0] > dice[1];

        prepareMoves(firstPlayerWon);
    }

    /**
     * With fromOffer true, the cube doubles, moves to mode 5, and the message is shown on the GL
     * thread. Otherwise the game is scored as cubeValue for points[0], and matchPoint is latched
     * first if points[1] already stood at matchLength - 1.
     */
    public void beginTurn(boolean fromOffer) {
        if (fromOffer) {
            gamePhase = 4;

            view.renderer.resignSprite.color = GlColors.WHITE;

            cubeValue *= 2;
            cubeMode = 5;

            view.surfaceView.queueEvent(new PostMessageTask(view, true, playerNames[1], true));

            canInteract = true;
        } else {
            canInteract = false;
            gamePhase = 1;
            cubeMode = 1;

            view.setGameState(true, true, playerNames[1], 1, cubeValue, points);

            if (points[1] == matchLength - 1) matchPoint = true;

            points[0] += cubeValue;
        }
    }

    /**
     * Adds score times cubeValue to points[1], e.g. score 2 with cubeValue 4 adds 8; matchPoint is
     * latched first if points[0] was already one short of the match.
     */
    public void applyMoveResult(int score) {
        canInteract = false;

        view.renderer.boardReady = false;
        gamePhase = 1;

        view.setGameState(true, false, playerNames[1], score, cubeValue, points);

        if (points[0] == matchLength - 1) matchPoint = true;

        points[1] += score * cubeValue;
    }

    /**
     * Runs on the worker. For its own turn it builds move pairs, dice combinations and the scoring
     * totals to highlight. Otherwise it unlocks the board and, when pendingRoll is set, lets the
     * engine choose moves into moveHistory.
     */
    public void prepareMoves(final boolean ownTurn) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (ownTurn) {
                    possibleMoves = engine.board.getPairMoves(dice[0], dice[1]);

                    int[] combos = engine.board.makeDiceCombo(dice[0], dice[1], null);

                    legalMoves = engine.board.collectScoringTotals(possibleMoves, combos, null);

                    // With no legal total the opponent side is played via playOpponentMoves(null),
                    // and a ResetStateTask follows after 800 ms.
                    if (legalMoves.isEmpty()) {
                        engine.board.playOpponentMoves(null);

                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                handler.post(new ResetStateTask(GameSession.this));
                            }
                        }, 800);
                    } else {
                        view.renderer.resignSprite.color = GlColors.WHITE;

                        gamePhase = 5;

                        view.applyHoldSelection(legalMoves);
                    }
                } else {
                    view.renderer.boardReady = true;
                    gamePhase = 8;

                    // Engine moves are animated from index 0; if the engine found none, finishTurn
                    // runs after 700 ms instead.
                    if (pendingRoll) {
                        engine.chooseMove(moveHistory,
                                dice[0], dice[1], 3);

                        if (!moveHistory.isEmpty()) {
                            view.queueMoves(moveHistory, 0);
                        } else handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                finishTurn();
                            }
                        }, 700);
                    }
                }
            }
        });
    }

    /**
     * Posted to the worker so it runs after engine work already queued there. It clears the turn's
     * steps, then either scores a finished game into points[1] at the current cube value or rolls
     * for the next turn.
     */
    public void finishTurn() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                moveHistory.clear();

                if (engine.board.isGameOver()) {
                    canInteract = false;

                    int res = engine.board.terminalScore();

                    view.setGameState(true, false, playerNames[1], res, cubeValue, points);

                    if (points[0] == matchLength - 1) matchPoint = true;

                    points[1] += res * cubeValue;
                } else {
                    view.renderer.boardReady = false;

                    rollDice(GameSession.this);

                    gamePhase = 4;

                    // When doubling is unavailable and no legal move exists, the roll is sent as
                    // type 4 and shown at once instead of the roll controls.
                    if (!canOfferDouble() && !engine.board.hasAnyMove()) {
                        sendMessage(new Message(4, null, null));

                        view.setDiceSet(true, dice);
                    } else {
                        view.renderer.resignSprite.color = GlColors.WHITE;
                        view.setRolling(true, true);
                    }
                    canInteract = true;
                }
            }
        });
    }

    /**
     * Takes back one step; moveHistory must not be empty, since get(0) throws on an empty list. A
     * type-2 first entry sends type 10, clears highlights and calls undoOpponentMove; any other
     * type calls undoOwnMove. When the entry at offset 1 from the end has type 1 (type-2 first
     * entry) or type 2 (otherwise), the entry at offset 2 is undone with the flag true. ownTurn
     * then flips, and a QueuePollTask starts the next animation once the renderer is idle.
     */
    public void applyOpponentMove() {
        // Set before posting so message dispatch pauses during the undo; MoveTask is one place
        // that clears it.
        isMoving = true;

        handler.post(new Runnable() {
            @Override
            public void run() {
                int[] prev;

                if (moveHistory.get(0)[0] == 2) {
                    sendMessage(new Message(10, null, null));

                    view.applyHoldSelection(null);

                    boolean h = (moveHistory.size() > 1 &&
                            ((int[]) AppUtil.getFromEnd(moveHistory, 1))[0] == 1);

                    if (h) {
                        prev = (int[]) AppUtil.getFromEnd(moveHistory, 2);
                        engine.board.undoOpponentMove(prev[1], prev[2], true);
                    } else {
                        prev = (int[]) AppUtil.getFromEnd(moveHistory, 1);
                        engine.board.undoOpponentMove(prev[1], prev[2], false);
                    }
                    engine.board.ownTurn = false;
                } else {
                    boolean h = (moveHistory.size() > 1 &&
                            ((int[]) AppUtil.getFromEnd(moveHistory, 1))[0] == 2);

                    if (h) {
                        prev = (int[]) AppUtil.getFromEnd(moveHistory, 2);
                        engine.board.undoOwnMove(prev[1], prev[2], true);
                    } else {
                        prev = (int[]) AppUtil.getFromEnd(moveHistory, 1);
                        engine.board.undoOwnMove(prev[1], prev[2], false);
                    }
                    engine.board.ownTurn = true;
                }
                view.surfaceView.queueEvent(new QueuePollTask(view));
            }
        });
    }

    /**
     * fullReset also zeroes the score and matchPoint. Both forms reroll the opening dice until
     * they differ, send them as type 2, reset the board, and clear the per-turn lists, the cube
     * and pendingOffer before redrawing.
     */
    public void resetGame(boolean fullReset) {
        if (fullReset) {
            points = new int[2];
            matchPoint = false;
        }

        view.awaitingInput = false;

        gamePhase = 1;
        isSingleMove = true;
        firstPlayerWon = false;

        // This local shadows the field; each roll is also stored in this.dice, so the field ends
        // with the final non-tied pair.
        int[] dice;

        do {
            Random rand = new Random(new Random().nextLong());

            dice = new int[]{
                    rand.nextInt(6) + 1,
                    rand.nextInt(6) + 1
            };

            this.dice = dice;
        } while (dice[0] == dice[1]);

        sendMessage(new Message(2, null, dice));

        engine.board.reset(true);

        // A higher second die gives ownTurn, e.g. {2,5} sets it true.
        engine.board.ownTurn = (dice[1] > dice[0]);

        view.renderer.boardReady = false;

        lastMove = -1;

        legalMoves = null;
        targetPoints = null;

        possibleMoves = null;
        moveHistory.clear();

        pendingOffer = -1;

        cubeValue = 1;
        cubeMode = 1;

        view.resetBoard(engine.board.ownCounts, engine.board.opponentCounts, playerNames,
                points, doublingEnabled, 1, 1);

        // With pendingRoll set, the second die is shown at once and the phase moves to 2.
        if (pendingRoll) {
            view.setDiceValue(false, dice[1]);

            gamePhase = 2;
        }

        view.setRolling(true, false);
    }

    /**
     * Writes on the connection's write handler, so sends run in posting order, though a retried
     * message goes behind anything already queued. A failed write re-posts the same message, up to
     * 10 consecutive failures counted in the shared retryCount, then marks the link down and runs
     * the disconnect check once.
     */
    public void sendMessage(final Message message) {
        if (!active || !connection.connected) return;

        connection.writeHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    connection.output.writeObject(message);
                    connection.output.flush();

                    retryCount = 0;
                } catch (Exception e) {
                    if (active && retryCount++ < 10) sendMessage(message);
                    else if (connection.connected) {
                        connection.connected = false;

                        if (active && !connectionLost) {
                            connectionLost = true;
                            view.checkDisconnect();
                        }
                    }
                }
            }
        });
    }

    /**
     * Does nothing unless an interstitial is loaded. When showRewardBar is set and GlUtil reports
     * the permission missing, it requests that permission instead of showing the ad.
     */
    public void showInterstitial(boolean isSuccess, boolean showRewardBar) {
        if (adManager.interstitial.isReady()) {
            if (showRewardBar && !GlUtil.hasPermission(activity)) {
                GlUtil.requestPermission(activity);
            } else {
                adManager.show(isSuccess);
            }
        }
    }
}
