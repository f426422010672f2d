/*
 * Drives one networked match from both ends of an object stream. receiveMessages reads one Message
 * at a time and, once the view is idle, switches on its type to update gameState, dice, scores and
 * the cube, while sendMessage writes the local side's actions back. Engine work such as move
 * generation, move choice and turn completion runs on the controller's own handler thread, and
 * drawing is queued to the view's GL thread. The flags canAct and movePending gate both incoming
 * dispatch and taps, so a message waits until the current step has finished. Scores are kept in a
 * two-entry array and scaled by multiplier, the cube value that advanceTurn doubles.
 */
package app.zalnovio.ai;

import android.app.Activity;
import android.os.Handler;
import android.os.HandlerThread;

import com.altelix.bbackgammon.ThisApp;

import app.ads.AdManager;
import app.coeffs.DiceSolver;
import app.dialogs.BluetoothConnection;
import app.graphics.GlColors;
import lib.gl.GlUtil;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Random;
import java.util.Set;

/**
 * Central controller for a peer-to-peer match in the zalnovio app.
 * Manages the game state machine, dice rolling, move validation,
 * cube handling, and message dispatch between the local player and
 * the remote opponent.
 */
public class GameController {
    public BluetoothConnection connection;
    public boolean active;
    /**
     * Bound to handlerThread's looper, so every Runnable posted here runs in posting order on that
     * one thread.
     */
    public Handler handler;
    public DiceSolver rules;
    public HandlerThread handlerThread;
    public GameView ui;
    public Activity activity;
    /**
     * Points the local player may pick first while gameState is 7; filled by computeAndShowMoves
     * and checked by PointTapTask.
     */
    public Set<Integer> legalPoints;
    /**
     * Values reachable from selectedPoint, computed by PointTapTask and checked on the second tap
     * in gameState 8.
     */
    public Set<Integer> reachablePoints;
    /**
     * Sequences from getPairMoves for the current dice, reused by PointTapTask for its
     * reachability and path searches.
     */
    public List<int[]> moveSequences;
    public String[] playerNames;
    public int matchLength;
    /**
     * Index 0 grows in applyMove and finishTurn by multiplier times the points won; index 1 grows
     * in advanceTurn by multiplier alone.
     */
    public int[] scores;
    public boolean startsFirst;
    public boolean cubeEnabled;
    /**
     * Set when a game is scored while one score already equals matchLength - 1, and cleared only
     * by reset(true); canDoubleNow reads it.
     */
    public boolean atLastRound;
    /**
     * Cube value: starts at 1, is doubled by advanceTurn(true) and goes back to 1 in reset.
     */
    public int multiplier;
    /**
     * canDoubleNow allows doubling only while this is 1 or 4.
     */
    public int turnPhase;
    public boolean connectionFailed;
    public boolean isHost;
    /**
     * The state that receiveMessages and PointTapTask branch on; 7 and 8 are the first and second
     * tap of a local move.
     */
    public int gameState;
    public boolean localTurn;
    /**
     * Stays {-1, -1} until a roll or a received type 2 message sets it.
     */
    public int[] dice;
    public int selectedPoint;
    /**
     * Entries are int[] whose index 0 is a kind (1 or 2 in this code) and whose indices 1 and 2
     * are passed to the board's undo methods; cleared at the start of finishTurn and by reset.
     */
    public List<int[]> moveHistory;
    /**
     * While true, PointTapTask ignores taps and receiveMessages defers dispatch; playNextMove sets
     * it.
     */
    public boolean movePending;
    /**
     * Consecutive I/O failures, shared by reading and writing; any successful read or write resets
     * it to 0.
     */
    public int retryCount;
    /**
     * While false, an incoming message is held and rechecked every 10 ms instead of being
     * dispatched.
     */
    public boolean canAct;
    /**
     * Up to 12 recent rolls, true for a double, that rollDice uses to limit runs of doubles.
     */
    public LinkedList<Boolean> doublesHistory;
    /**
     * Value carried by the last type 7 message, -1 when there is none.
     */
    public int pendingPoint;
    public int unitValue;
    public AdManager adManager;

    public GameController(Activity activity) {
        matchLength = 1;
        scores = new int[2];
        startsFirst = false;
        cubeEnabled = false;
        atLastRound = false;
        multiplier = 1;
        turnPhase = 1;
        handlerThread = new HandlerThread("AlgorithmHandlerThread");
        connectionFailed = false;
        isHost = false;
        gameState = 1;
        localTurn = true;
        dice = new int[]{-1, -1};
        selectedPoint = -1;
        moveHistory = new ArrayList();
        movePending = false;
        retryCount = 0;
        canAct = false;
        doublesHistory = new LinkedList();
        pendingPoint = -1;
        unitValue = 1;
        adManager = new AdManager(activity, "ca-app-pub-0000000000000000/0000000000");
        this.activity = activity;
        this.active = true;
        this.rules = new DiceSolver();
        // The thread must be started before its looper is taken for the Handler, because getLooper
        // returns null for an unstarted HandlerThread.
        this.handlerThread.start();
        this.handler = new Handler(this.handlerThread.getLooper());
        this.playerNames = new String[2];
        String[] strArr = this.playerNames;
        strArr[0] = "GroupOwner";
        // Index 1 comes from the stored username preference, or an empty string if none was saved.
        strArr[1] = activity.getSharedPreferences("sharedPreferences_name", 0).getString("sharedPreferences_name_username", "");
        // Reuses the connection held by the application object; if it is not connected yet,
        // receiveMessages returns at once and no read loop starts.
        this.connection = ((ThisApp) activity.getApplicationContext()).connection;
        this.ui = new GameView(this, activity);
        // The read loop starts before canAct is set, so a message arriving in between waits in the
        // 10 ms recheck until the next line enables dispatch.
        receiveMessages();
        this.canAct = true;
    }

    /** Rolls the dice, rerolling a double when more than one recent roll of this side was a double. */
    public static void rollDice(GameController game) {
        // Seeds a new Random from another new Random's output on every call.
        Random r = new Random(new Random().nextLong());
        game.dice = new int[]{r.nextInt(6) + 1, r.nextInt(6) + 1};
        // Dropping the oldest entry before appending keeps the history at 12 rolls at most.
        if (game.doublesHistory.size() > 11) {
            game.doublesHistory.removeFirst();
        }
        int[] dice = game.dice;
        if (dice[0] != dice[1]) {
            game.doublesHistory.addLast(false);
            return;
        }
        int doublesTwoTurnsAgo = 0;
        // Counts doubles at every second entry going back from the one before last (size - 2, size
        // - 4, ...); with history [true, false, true, false] a new double counts indices 2 and 0,
        // reaches 2 and is rerolled.
        for (int k = game.doublesHistory.size() - 2; k >= 0; k = k - 2) {
            if (game.doublesHistory.get(k)) {
                doublesTwoTurnsAgo++;
            }
        }
        if (doublesTwoTurnsAgo > 1) {
            int[] dice2;
            // Rerolls until the dice differ and records that outcome as a non-double.
            do {
                dice2 = game.dice;
                if (dice2[0] != dice2[1]) break;
                game.dice = new int[]{r.nextInt(6) + 1, r.nextInt(6) + 1};
            } while (true);
            game.doublesHistory.addLast(false);
            return;
        }
        game.doublesHistory.addLast(true);
    }

    public static void scheduleRoll(GameController game) {
        // AiTurnTask runs on the engine thread, after anything already queued there.
        game.handler.post(new AiTurnTask(game));
    }

    /** Heuristic used for the doubling cube decision. */
    public static boolean canOfferDouble(GameController game) {
        // Always true when adding the cube value to scores[1] would reach matchLength, e.g.
        // matchLength 7, scores[1] 5 and multiplier 2.
        if (game.scores[1] + game.multiplier >= game.matchLength) {
            return true;
        }
        // Outside a race, the network's evaluation of the board decides against a fixed threshold;
        // in a race, a simulated win rate decides instead.
        if (!game.rules.board.isRace()) {
            DiceSolver rules = game.rules;
            if (rules.network.evaluate(rules.board) > -0.65d) {
                return true;
            }
        }
        return game.rules.board.isRace() && game.rules.simulateWinRate() > 0.38d;
    }

    public static int[] collectMoves(GameController game) {
        int[] result;
        if (game.moveHistory.isEmpty()) {
            result = new int[0];
        } else {
            // Keeps only entries of the same kind as the first one and flattens their two values
            // in order: [[2,8,5],[2,5,3],[1,4,1]] gives [8,5,5,3]. An empty history gives an empty
            // array.
            int count = 0;
            for (int[] m : game.moveHistory) {
                if (m[0] == game.moveHistory.get(0)[0]) {
                    count++;
                }
            }
            result = new int[count * 2];
            int i = 0;
            for (int[] m : game.moveHistory) {
                if (m[0] == game.moveHistory.get(0)[0]) {
                    result[i * 2] = m[1];
                    result[(i * 2) + 1] = m[2];
                    i++;
                }
            }
        }
        return result;
    }

    public boolean isDoubleOffered() {
        // True only when the history is not empty and its first entry has kind 2; no other field
        // is read.
        return !this.moveHistory.isEmpty() && this.moveHistory.get(0)[0] == 2;
    }

    public boolean canDoubleNow() {
        if (!this.cubeEnabled) {
            return false;
        }
        int i = this.turnPhase;
        if (i != 1 && i != 4) {
            return false;
        }
        // At scores[0] == matchLength - 1, doubling is refused until atLastRound has been set by
        // an earlier scored game.
        if (!this.atLastRound && this.scores[0] == this.matchLength - 1) {
            return false;
        }
        // With matchLength 5, scores[1] 3 and multiplier 2 the sum is 5, which is not below 5, so
        // doubling is refused.
        return this.scores[1] + this.multiplier < this.matchLength;
    }

    public final void rollUntilDifferent() {
        // Never ends on a double, so reset's comparison of dice[0] and dice[1] always picks one
        // side.
        do {
            Random r = new Random(new Random().nextLong());
            this.dice = new int[]{r.nextInt(6) + 1, r.nextInt(6) + 1};
        } while (this.dice[0] == this.dice[1]);
    }

    public void receiveMessages() {
        // Each later read is started only by this method, so returning here ends the chain until
        // it is called again.
        if (!this.active || !this.connection.connected) {
            return;
        }
        this.connection.readHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    // readObject blocks the read thread until a whole Message arrives; a null
                    // message, or one arriving after active is cleared, posts no further read.
                    final Message msg = (Message) GameController.this.connection.input.readObject();
                    if (GameController.this.active && msg != null) {
                        GameController.this.retryCount = 0;
                        // Dispatch is posted to the same read handler and the next read is posted
                        // only after dispatch, so messages are handled strictly one at a time, in
                        // arrival order.
                        GameController.this.connection.readHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                // Waits while the view is inactive, an undo is pending, a dialog
                                // is open or an earlier step still holds canAct; while active, the
                                // same runnable reposts itself every 10 ms.
                                if (GameController.this.ui.gameActive && GameController.this.canAct && !GameController.this.movePending && !GameController.this.ui.renderer.dialogOpen) {
                                    // Clearing canAct blocks the next message until another path
                                    // sets it again, such as the end of type 2, startTurn,
                                    // advanceTurn(true) or finishTurn.
                                    GameController.this.canAct = false;
                                    switch (msg.type) {
                                        // Match setup: strings holds the player names, and ints
                                        // holds the match length, the cube flag and two values
                                        // that map 1 to 2 and anything else to 1.
                                        case 1:
                                            GameController.this.gameState = 2;
                                            GameController.this.playerNames = msg.strings;
                                            GameController.this.matchLength = msg.ints[0];
                                            boolean cubeOn = msg.ints[1] != 0;
                                            GameController.this.cubeEnabled = cubeOn;
                                            GameController.this.ui.startRound(true, GameController.this.playerNames, GameController.this.matchLength, cubeOn, msg.ints[2] == 1 ? 2 : 1, msg.ints[3] == 1 ? 2 : 1);
                                            break;
                                        case 2:
                                            // The peer's roll replaces dice; what follows depends
                                            // on whose turn it is and whether the current dice are
                                            // shown.
                                            GameController.this.dice = msg.extras;
                                            if (GameController.this.localTurn) {
                                                GameController.this.gameState = 3;
                                                GameController.this.ui.setCubeState(true, false);
                                            } else if (GameController.this.ui.renderer.showDiceCurrent) {
                                                GameController.this.ui.renderer.boardReady = true;
                                                GameController.this.gameState = 9;
                                            } else {
                                                GameController.this.ui.renderer.boardReady = false;
                                                GameController.this.gameState = 6;
                                                // When doubling is not allowed and the board has no
                                                // move, replies with type 4 at once and shows the
                                                // dice instead of offering the cube.
                                                if (!GameController.this.canDoubleNow() && !GameController.this.rules.board.hasAnyMove()) {
                                                    GameController.this.sendMessage(new Message(4, null, null));
                                                    GameController.this.ui.setDiceOrder(true, GameController.this.dice);
                                                } else {
                                                    GameController.this.ui.renderer.resignButton.color = GlColors.WHITE;
                                                    GameController.this.ui.setCubeState(true, true);
                                                }
                                            }
                                            GameController.this.canAct = true;
                                            break;
                                        case 3:
                                            // Moves state 3 to 4 only; from any other state it
                                            // just shows dice[0] as the peer's die.
                                            if (GameController.this.gameState == 3) {
                                                GameController.this.gameState = 4;
                                            }
                                            GameController.this.ui.setOpponentDie(false, GameController.this.dice[0]);
                                            break;
                                        case 4:
                                            GameController.this.ui.renderer.boardReady = true;
                                            GameController.this.gameState = 10;
                                            GameController.this.ui.setDiceOrder(false, GameController.this.dice);
                                            break;
                                        case 5:
                                            GameController.this.ui.renderer.boardReady = false;
                                            // Sets turnPhase 3 and passes twice the current
                                            // multiplier to moveChecker; multiplier itself is left
                                            // unchanged here.
                                            GameController.this.gameState = 12;
                                            GameController.this.turnPhase = 3;
                                            GameController.this.ui.moveChecker(GameController.this.multiplier * 2, 3);
                                            break;
                                        case 6:
                                            // A non-zero extras[0] takes the first branch with
                                            // twice the multiplier; zero returns to state 2 with
                                            // the values 64 and 1.
                                            boolean accepted = msg.extras[0] != 0;
                                            GameController.this.ui.renderer.boardReady = false;
                                            if (accepted) {
                                                GameController.this.gameState = 6;
                                                GameController.this.ui.moveChecker(GameController.this.multiplier * 2, 5);
                                            } else {
                                                GameController.this.gameState = 2;
                                                GameController.this.ui.moveChecker(64, 1);
                                            }
                                            break;
                                        case 7:
                                            GameController.this.ui.renderer.boardReady = false;
                                            GameController.this.gameState = 11;
                                            GameController.this.pendingPoint = msg.extras[0];
                                            GameController.this.ui.showStatus(true, GameController.this.playerNames[0], GameController.this.pendingPoint);
                                            break;
                                        case 8:
                                            // A non-zero extras[0] goes to state 2. Otherwise the
                                            // state is rebuilt from which controls are visible:
                                            // the double button with the right marker gives 4, the
                                            // button alone gives 3 on the local turn and 6
                                            // otherwise, and no double button gives 7.
                                            boolean resigned = msg.extras[0] != 0;
                                            GameController.this.ui.renderer.boardReady = false;
                                            if (resigned) {
                                                GameController.this.gameState = 2;
                                            } else if (GameController.this.ui.renderer.doubleButton.visible) {
                                                if (GameController.this.ui.renderer.rightMarker.visible) {
                                                    GameController.this.gameState = 4;
                                                } else if (GameController.this.localTurn) {
                                                    GameController.this.gameState = 3;
                                                } else {
                                                    GameController.this.gameState = 6;
                                                }
                                            } else {
                                                GameController.this.gameState = 7;
                                            }
                                            GameController.this.ui.showMessage(true, GameController.this.playerNames[0], resigned);
                                            break;
                                        case 9:
                                            GameController.this.ui.renderer.boardReady = true;
                                            GameController.this.gameState = 10;
                                            // addSingleMoves appends the received moves and
                                            // returns a count, and the view animates only that
                                            // many trailing entries: with a history of size 5 and
                                            // a count of 2, animation starts at index 3.
                                            int chosenMove = GameController.this.rules.addSingleMoves(GameController.this.moveHistory, msg.extras);
                                            if (!GameController.this.moveHistory.isEmpty()) {
                                                GameController.this.ui.applyMoves(GameController.this.moveHistory, GameController.this.moveHistory.size() - chosenMove);
                                            }
                                            break;
                                        case 10:
                                            GameController.this.gameState = 10;
                                            // playNextMove reads moveHistory.get(0), so this
                                            // relies on the history not being empty.
                                            GameController.this.playNextMove();
                                            break;
                                        case 11:
                                            GameController.this.finishTurn();
                                            break;
                                        case 12:
                                            // Restarts the match with both scores cleared.
                                            GameController.this.reset(true);
                                            break;
                                    }
                                    // The next blocking read is posted only after this message is
                                    // fully handled; an unknown type is skipped, but reading
                                    // continues.
                                    GameController.this.receiveMessages();
                                } else if (GameController.this.active) {
                                    GameController.this.connection.readHandler.postDelayed(this, 10L);
                                }
                            }
                        });
                    }
                } catch (Exception e) {
                    // The post-increment allows 10 retries in a row (retryCount 0 to 9), so the
                    // 11th failure, or any failure after active is cleared, marks the connection
                    // down.
                    if (!GameController.this.active || GameController.this.retryCount++ >= 10) {
                        BluetoothConnection conn = GameController.this.connection;
                        if (conn.connected) {
                            conn.connected = false;
                            // connectionFailed makes checkDisconnection run at most once, even if
                            // reading and writing both fail.
                            if (GameController.this.active && !GameController.this.connectionFailed) {
                                GameController.this.connectionFailed = true;
                                GameController.this.ui.checkDisconnection();
                                return;
                            }
                            return;
                        }
                        return;
                    }
                    GameController.this.receiveMessages();
                }
            }
        });
    }

    public void startTurn() {
        this.canAct = true;
        int[] dice2 = this.dice;
        // Dice [3, 5] make startsFirst true and compute local moves; [5, 3] or equal dice take the
        // other branch.
        this.startsFirst = dice2[1] > dice2[0];
        computeAndShowMoves(this.startsFirst);
    }

    public void advanceTurn(boolean isDouble) {
        if (isDouble) {
            this.gameState = 6;
            this.ui.renderer.resignButton.color = GlColors.WHITE;
            // Doubles the cube value (2 becomes 4) and sets turnPhase 5 before queueing the
            // message on the GL thread.
            this.multiplier <<= 1;
            this.turnPhase = 5;
            this.ui.surfaceView.queueEvent(new ShowMessageTask(this.ui, true, this.playerNames[0], true));
            this.canAct = true;
            return;
        }
        this.canAct = false;
        if (this.isHost) {
            this.gameState = 3;
        } else {
            this.gameState = 2;
        }
        this.turnPhase = 1;
        // setTurnState is called before scores[1] is raised, and atLastRound is judged on
        // scores[0] as it stands.
        this.ui.setTurnState(true, true, this.playerNames[0], 1, this.multiplier, this.scores);
        if (this.scores[0] == this.matchLength - 1) {
            this.atLastRound = true;
        }
        int[] iArr = this.scores;
        // Adds the cube value alone to scores[1], whatever the game's points.
        iArr[1] = iArr[1] + this.multiplier;
    }

    public void applyMove(int points) {
        this.canAct = false;
        this.ui.renderer.boardReady = false;
        this.gameState = 2;
        this.ui.setTurnState(true, false, this.playerNames[0], points, this.multiplier, this.scores);
        if (this.scores[1] == this.matchLength - 1) {
            this.atLastRound = true;
        }
        int[] iArr = this.scores;
        // scores[0] gains multiplier times points, so 2 points at multiplier 4 adds 8; atLastRound
        // was judged on scores[1] before this.
        iArr[0] = iArr[0] + (this.multiplier * points);
    }

    /** Computes the legal moves for a local turn; otherwise lets the engine choose and play the moves when isHost is set. */
    public void computeAndShowMoves(final boolean forLocalTurn) {
        // Runs on the engine thread, so move generation does not block the caller.
        this.handler.post(new Runnable() {
            @Override
            public void run() {
                if (forLocalTurn) {
                    GameController.this.moveSequences = GameController.this.rules.board.getPairMoves(GameController.this.dice[0], GameController.this.dice[1]);
                    int[] combo = GameController.this.rules.board.makeDiceCombo(GameController.this.dice[0], GameController.this.dice[1], null);
                    // This set is what gets highlighted and what PointTapTask accepts on the first
                    // tap.
                    GameController.this.legalPoints = GameController.this.rules.board.collectScoringTotals(GameController.this.moveSequences, combo, null);
                    // With no point to pick, the board's playOpponentMoves(null) runs here, and
                    // ResetTurnTask is posted back to this same handler after 800 ms.
                    if (GameController.this.legalPoints.isEmpty()) {
                        GameController.this.rules.board.playOpponentMoves(null);
                        GameController.this.handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                GameController.this.handler.post(new ResetTurnTask(GameController.this));
                            }
                        }, 800L);
                        return;
                    }
                    GameController.this.ui.renderer.resignButton.color = GlColors.WHITE;
                    // State 7 makes PointTapTask accept the first tap on one of the highlighted
                    // points.
                    GameController.this.gameState = 7;
                    GameController.this.ui.highlightPoints(GameController.this.legalPoints);
                    return;
                }
                GameController.this.ui.renderer.boardReady = true;
                GameController.this.gameState = 10;
                // Only the host picks moves with the engine; a guest waits for them to arrive as a
                // type 9 message.
                if (GameController.this.isHost) {
                    GameController.this.rules.chooseMove(GameController.this.moveHistory, GameController.this.dice[0], GameController.this.dice[1], 3);
                    // When no move is chosen, the turn ends after 700 ms instead of animating.
                    if (GameController.this.moveHistory.isEmpty()) {
                        GameController.this.handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                GameController.this.finishTurn();
                            }
                        }, 700L);
                    } else {
                        GameController.this.ui.applyMoves(GameController.this.moveHistory, 0);
                    }
                }
            }
        });
    }

    public void finishTurn() {
        this.handler.post(new Runnable() {
            @Override
            public void run() {
                // Clearing first means both the scoring path and the next roll start from an empty
                // history.
                GameController.this.moveHistory.clear();
                if (GameController.this.rules.board.isGameOver()) {
                    GameController.this.canAct = false;
                    // terminalScore gives the finished game's points, which are scaled by
                    // multiplier into scores[0]; canAct stays false, holding messages until
                    // another path sets it.
                    int reward = GameController.this.rules.board.terminalScore();
                    GameController.this.ui.setTurnState(true, false, GameController.this.playerNames[0], reward, GameController.this.multiplier, GameController.this.scores);
                    if (GameController.this.scores[1] == GameController.this.matchLength - 1) {
                        GameController.this.atLastRound = true;
                    }
                    int[] iArr = GameController.this.scores;
                    iArr[0] = iArr[0] + (GameController.this.multiplier * reward);
                    return;
                }
                GameController.this.gameState = 2;
                if (GameController.this.isHost) {
                    GameController.this.ui.renderer.boardReady = false;
                    // Only the host rolls; the same no-double, no-move check as a received type 2
                    // decides whether the cube is offered.
                    GameController.rollDice(GameController.this);
                    GameController.this.gameState = 6;
                    if (!GameController.this.canDoubleNow() && !GameController.this.rules.board.hasAnyMove()) {
                        GameController.this.ui.setDiceOrder(true, GameController.this.dice);
                    } else {
                        GameController.this.ui.renderer.resignButton.color = GlColors.WHITE;
                        GameController.this.ui.setCubeState(true, true);
                    }
                }
                GameController.this.canAct = true;
            }
        });
    }

    public void playNextMove() {
        // Set before posting, so taps and incoming messages are held from now on; this method
        // never clears it.
        this.movePending = true;
        this.handler.post(new Runnable() {
            @Override
            public void run() {
                // The kind of the first entry picks whose move is undone, and only kind 2 notifies
                // the peer with type 10.
                if (GameController.this.moveHistory.get(0)[0] == 2) {
                    GameController.this.sendMessage(new Message(10, null, null));
                    GameController.this.ui.highlightPoints(null);
                    // When the last entry is of the other kind, the entry before it is undone with
                    // the flag true; otherwise the last entry is undone with false.
                    boolean quickMoveExists = GameController.this.moveHistory.size() > 1 && GameController.this.moveHistory.get(GameController.this.moveHistory.size() - 1)[0] == 1;
                    if (quickMoveExists) {
                        int[] beforeLast = GameController.this.moveHistory.get(GameController.this.moveHistory.size() - 2);
                        GameController.this.rules.board.undoOpponentMove(beforeLast[1], beforeLast[2], true);
                    } else {
                        int[] last = GameController.this.moveHistory.get(GameController.this.moveHistory.size() - 1);
                        GameController.this.rules.board.undoOpponentMove(last[1], last[2], false);
                    }
                    // After undoing an opponent move, ownTurn becomes false; the other branch sets
                    // it true after undoing an own move.
                    GameController.this.rules.board.ownTurn = false;
                } else {
                    boolean quickMoveExists = GameController.this.moveHistory.size() > 1 && GameController.this.moveHistory.get(GameController.this.moveHistory.size() - 1)[0] == 2;
                    if (quickMoveExists) {
                        int[] beforeLast = GameController.this.moveHistory.get(GameController.this.moveHistory.size() - 2);
                        GameController.this.rules.board.undoOwnMove(beforeLast[1], beforeLast[2], true);
                    } else {
                        int[] last = GameController.this.moveHistory.get(GameController.this.moveHistory.size() - 1);
                        GameController.this.rules.board.undoOwnMove(last[1], last[2], false);
                    }
                    GameController.this.rules.board.ownTurn = true;
                }
                // RetryTask runs on the GL thread once the undo has changed the board.
                GameController.this.ui.surfaceView.queueEvent(new RetryTask(GameController.this.ui));
            }
        });
    }

    public void reset(boolean newGame) {
        // Scores and atLastRound are cleared only for a new match and kept between games.
        if (newGame) {
            this.scores = new int[2];
            this.atLastRound = false;
        }
        this.ui.inputEnabled = false;
        this.gameState = 2;
        this.localTurn = true;
        this.startsFirst = false;
        if (this.isHost) {
            // Only the host rolls here; a guest keeps its current dice, which start as {-1, -1}.
            rollUntilDifferent();
        }
        this.rules.board.reset(true);
        // The opening roll decides the board's turn: dice [5, 2] give true.
        this.rules.board.ownTurn = this.dice[0] > this.dice[1];
        this.ui.renderer.boardReady = false;
        this.selectedPoint = -1;
        this.legalPoints = null;
        this.reachablePoints = null;
        this.moveSequences = null;
        this.moveHistory.clear();
        this.pendingPoint = -1;
        // Cube value and phase go back to their starting values for every game.
        this.multiplier = 1;
        this.turnPhase = 1;
        this.ui.startGame(this.rules.board.opponentCounts, this.rules.board.ownCounts, this.playerNames, this.scores, this.cubeEnabled, 1, 1);
        // The host shows its first die and waits in state 4, the state a type 3 message moves to
        // from 3.
        if (this.isHost) {
            this.ui.setOpponentDie(false, this.dice[0]);
            this.ui.setCubeState(true, false);
            this.gameState = 4;
        }
    }

    public void sendMessage(final Message message) {
        if (!this.active || !this.connection.connected) {
            return;
        }
        // Writes happen on the connection's write handler, so the caller never blocks on the
        // stream.
        this.connection.writeHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    GameController.this.connection.output.writeObject(message);
                    // Flushing after every message lets the peer's blocking readObject receive it
                    // at once.
                    GameController.this.connection.output.flush();
                    GameController.this.retryCount = 0;
                } catch (Exception e) {
                    // Uses the same shared retryCount rule as reading and re-posts the same
                    // message, up to 10 times in a row, before marking the link down.
                    if (!GameController.this.active || GameController.this.retryCount++ >= 10) {
                        BluetoothConnection conn = GameController.this.connection;
                        if (conn.connected) {
                            conn.connected = false;
                            if (GameController.this.active && !GameController.this.connectionFailed) {
                                GameController.this.connectionFailed = true;
                                GameController.this.ui.checkDisconnection();
                                return;
                            }
                            return;
                        }
                        return;
                    }
                    GameController.this.sendMessage(message);
                }
            }
        });
    }

    public void showInterstitial(boolean shouldShow, boolean dialogVisible) {
        // Does nothing until the interstitial has loaded.
        if (!this.adManager.interstitial.isReady()) {
            return;
        }
        // When dialogVisible is set and the permission is missing, the permission is requested and
        // no ad is shown on this call.
        if (dialogVisible && !GlUtil.hasPermission(this.activity)) {
            GlUtil.requestPermission(this.activity);
        } else {
            this.adManager.show(shouldShow);
        }
    }
}
