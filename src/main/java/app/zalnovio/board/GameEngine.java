/*
 * Runs a dice board match with a doubling cube between a human side and a CPU side, keeping all
 * match state in public fields that the task classes read and change. The constructor starts a
 * background HandlerThread and posts a task to it that either restores a saved game or starts a
 * fresh match. Turns go through resolveTurn, which finds the player's legal source points or lets
 * the solver fill moveHistory for the CPU. phase records where the flow stands, so StepTask can
 * pick it up again. Events are saved through reportEvent, and the double and resign answers adjust
 * currentStake, cubeValue, scores and postCrawford.
 */
package app.zalnovio.board;

import android.app.Activity;
import android.os.Handler;
import android.os.HandlerThread;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Random;
import java.util.Set;

import app.ads.AdManager;
import app.coeffs.DiceSolver;
import app.zalnovio.db.EasyGameStateDatabase;
import app.zalnovio.db.GameStateDatabase;
import app.zalnovio.db.HardGameStateDatabase;
import app.zalnovio.db.MoveHistoryDatabase;
import app.zalnovio.db.StatisticsDatabase;
import app.graphics.GlColors;

public class GameEngine {

    public AdManager bannerAdManager;

    /**
     * Points needed to win the match; RollCheckTask and StepTask end the match once a side reaches
     * it with the scores unequal.
     */
    public int winningScore = 1;

    public String[] playerNames = {"You", "CPU"};

    /**
     * startMatch(true) replaces this array rather than zeroing it, so a reference kept from before
     * still points at the old scores.
     */
    public int[] scores = new int[2];

    public boolean openingRoll = false;
    public boolean doublingEnabled = false;
    public boolean doubleOffered = false;
    /**
     * Set when a game ends that the side one point short of winning lost: the Crawford
     * game is over.
     */
    public boolean postCrawford = false;
    
    /**
     * Points a game is worth. It doubles when a double is taken in handleDoubleResponse or
     * DoubleTask, and startMatch puts it back to 1.
     */
    public int currentStake = 1;
    /**
     * The code sets this to 1, 2, 3, 4 or 5 as offers are made and answered. isDoubleAllowed
     * permits a double only at 1 or 4, and ScoreTask offers one only at 1 or 5.
     */
    public int cubeValue = 1;

    /**
     * Backs handler, so posted tasks run one at a time, in posting order, off the thread that
     * posts them.
     */
    public HandlerThread algorithmThread = new HandlerThread("AlgorithmHandlerThread");

    public android.os.Handler handler;

    public int phase = 1;
    public DiceSolver board;
    public GamePresenter presenter;
    public GameStateDatabase savedGame; // persisted game state, implementation chosen by level
    public StatisticsDatabase statsRecorder;

    public int level;

    /**
     * Holds {-1, -1} until the first roll; startMatch and rollDice replace the array instead of
     * writing into it.
     */
    public int[] dice = {-1, -1};
    /**
     * Source point picked in PickTask; startMatch puts it back to -1.
     */
    public int turnIdx = -1;
    /**
     * Entries are int arrays whose [0] is a group type and whose [1] and [2] getExpandedMoves
     * reads as a pair. chooseMove fills the list for the CPU, and addDoubleMoves appends the
     * player's moves.
     */
    public List<int[]> moveHistory = new ArrayList<int[]>();
    public Set<Integer> legalSources;
    public Set<Integer> legalTargets;
    public List<int[]> turnMoves;

    /**
     * While this is true, PickTask ignores taps. The restore task sets it, and StepTask and
     * ResetTask clear it.
     */
    public boolean inputLock = false;
    /**
     * Whether each recent roll was doubles, oldest first; rollDice keeps it to at most 12 entries.
     */
    public LinkedList<Boolean> doublesList = new LinkedList<Boolean>();

    /**
     * Highest outcome value offered so far in this game, and -1 after startMatch. ScoreTask offers
     * again only when gameOutcome exceeds it, and SettleTask multiplies it by the stake.
     */
    public int pendingCount = -1;
    /**
     * StepTask passes this to cpuAnswerResign when it resumes phase 11.
     */
    public int decisionValue = -1;

    /**
     * level must be 1, 2 or 3; only those values assign savedGame, which the posted restore
     * task dereferences.
     */
    public GameEngine(Activity activity, int level, int points, boolean doubling, int colour, int direction) {
        bannerAdManager = new AdManager(activity, "ca-app-pub-0000000000000000/0000000000");

        this.level = level;
        winningScore = points;
        doublingEnabled = doubling;
        board = new DiceSolver();
        // The thread has to be started first, because HandlerThread.getLooper returns null for a
        // thread that isn't alive.
        algorithmThread.start();
        handler = new android.os.Handler(algorithmThread.getLooper());

        // The presenter is built before the post, because the restore task reads
        // presenter.renderer.
        presenter = new GamePresenter(this, activity, points, doubling, colour, direction);

        switch (level) {
            case 1:
                savedGame = new EasyGameStateDatabase(activity);
                break;
            case 2:
                savedGame = new MoveHistoryDatabase(activity);
                break;
            case 3:
                savedGame = new HardGameStateDatabase(activity);
                break;
        }

        statsRecorder = new StatisticsDatabase(activity);

        // Runs on the algorithm thread, so loading the saved game or dealing the first roll
        // happens off the constructing thread; startMatch(true) also resets the scores.
        handler.post(new Runnable() {
            @Override
            public void run() {
                if(GameEngine.this.savedGame.hasMoves()) {
                    // load the game state
                    GameEngine.this.inputLock = true;
                    GameEngine.this.presenter.renderer.spinnerEnabled = false;
                    GameEngine.this.savedGame.loadState(GameEngine.this);
                    // A saved double offer sets doubleOffered, which also turns on the doubling controls.
                    boolean doublingActive = GameEngine.this.doublingEnabled || GameEngine.this.doubleOffered;
                    // setup the views
                    GameEngine.this.presenter.setupGame(
                            GameEngine.this.board.board.opponentCounts,
                            GameEngine.this.board.board.ownCounts,
                            GameEngine.this.playerNames,
                            GameEngine.this.scores,
                            doublingActive,
                            GameEngine.this.currentStake,
                            GameEngine.this.cubeValue);
                    GamePresenter restoredPresenter = GameEngine.this.presenter;
                    // Handed to the presenter's mainHandler, so the resume view runs on that
                    // handler's thread and not on the algorithm thread.
                    restoredPresenter.mainHandler.post(new ResumeViewTask(restoredPresenter));
                } else {
                    GameEngine.this.startMatch(true);
                }
            }
        });
    }

    /**
     * Saves the event first and then sets the undo button colour from canModifyMove, so the
     * highlight follows moveHistory as it stands at the call.
     */
    public void reportEvent(int playerId, int requestCode, int[] payload) {
        savedGame.saveMove(playerId, requestCode, payload);
        // update the undo button highlight
        if (canModifyMove()) {
            presenter.renderer.undoButton.color = GlColors.WHITE;
        } else {
            presenter.renderer.undoButton.color = GlColors.DISABLED;
        }
    }

    public boolean canModifyMove() {
        // True only when moveHistory is non-empty and its first entry has group type 2.
        return !moveHistory.isEmpty() && moveHistory.get(0)[0] == 2;
    }

    public boolean isDoubleAllowed() {
        if (!doublingEnabled) {
            return false;
        }

        // Only cube states 1 and 4 pass here: 1 is the reset value, and 4 is what DoubleTask sets
        // after a double is taken.
        if (cubeValue != 1 && cubeValue != 4) {
            return false;
        }

        // Before the Crawford game has been played, doubling is refused while scores[1] is one
        // short of winning. Otherwise it is allowed only while winning the current stake wouldn't
        // already reach winningScore, e.g. 3 + 1 < 5.
        if (postCrawford || scores[1] != winningScore - 1) {
            return scores[0] + currentStake < winningScore;
        }
        return false;
    }

    /**
     * resetScore clears scores and postCrawford; false keeps the scores for the next game of the
     * match.
     */
    public void startMatch(boolean resetScore) {
        if (resetScore) {
            scores = new int[2];
            postCrawford = false;
        }

        phase = 1;
        openingRoll = false;

        int die1, die2;
        // Rerolled until the dice differ, so the comparison in decideOpeningRoll never ties.
        do {
            // Each pass seeds a new Random from another new Random's nextLong.
            Random random = new Random(new Random().nextLong());
            die1 = random.nextInt(6) + 1;
            die2 = random.nextInt(6) + 1;
            dice = new int[]{die1, die2};
        } while (die1 == die2);

        board.board.reset(true);
        // ownTurn is true when the second die is higher. With dice {3, 5}, ownTurn is true, while
        // decideOpeningRoll finds dice[0] > dice[1] false.
        board.board.ownTurn = die2 > die1;

        presenter.renderer.spinnerEnabled = false;
        presenter.inputEnabled = false;
        // Clears the previous game's pick, legal sets, moves and offer count so none of them
        // carries into this game.
        turnIdx = -1;
        legalSources = null;
        legalTargets = null;
        turnMoves = null;
        moveHistory.clear();
        pendingCount = -1;
        currentStake = 1;
        cubeValue = 1;
        // Stake and cube are passed as 1 to match the values just set.
        presenter.setupGame(
                board.board.opponentCounts,
                board.board.ownCounts,
                playerNames,
                scores,
                doublingEnabled,
                1,
                1);
        presenter.showRollButton(true, false);
        // Animates the second die only; decideOpeningRoll compares both dice later.
        presenter.startDieRoll(false, dice[1]);
    }

    public final int[] getExpandedMoves() {
        // An empty history gives an empty array, not null.
        if (moveHistory.isEmpty()) {
            return new int[0];
        }

        // Takes only entries with the same group type as the first one, wherever they sit in the
        // list. Example: {2,13,9}, {2,9,4}, {1,6,1} gives count 2 and [13, 9, 9, 4].
        int groupType = moveHistory.get(0)[0];
        int count = 0;
        for (int[] move : moveHistory) {
            if (move[0] == moveHistory.get(0)[0]) {
                count++;
            }
        }

        // Each matching entry fills two slots: its [1] and then its [2].
        int[] expanded = new int[count * 2];
        int idx = 0;
        for (int[] move : moveHistory) {
            if (move[0] == groupType) {
                expanded[idx * 2] = move[1];
                expanded[idx * 2 + 1] = move[2];
                idx++;
            }
        }

        return expanded;
    }

    public void decideOpeningRoll() {
        // Saves the dice as event 2/1 and gives the first turn to the player when dice[0] >
        // dice[1]; openingRoll keeps that outcome for cpuAnswerResign.
        handler.post(new Runnable() {
            @Override
            public void run() {
                reportEvent(2, 1, dice);
                boolean playerStarts = dice[0] > dice[1];
                openingRoll = playerStarts;
                resolveTurn(playerStarts);
            }
        });
    }

    public void handleDoubleResponse(boolean allowed) {
        // A taken double sets phase 4, doubles the stake, sets cube state 5 and queues the prompt
        // through the surface view's queueEvent.
        if (allowed) {
            phase = 4;
            presenter.renderer.resignButton.color = GlColors.WHITE;
            currentStake = currentStake * 2;
            cubeValue = 5;
            String opponentName = playerNames[1];
            presenter.surfaceView.queueEvent(new ShowPromptTask(presenter, true, opponentName, true));
        } else {
            // A refused double ends the game. phase goes to 1 and the cube to 1, and after the
            // result is shown scores[0] gains the stake, which was not doubled.
            phase = 1;
            cubeValue = 1;
            presenter.showRoundResult(true, true, playerNames[1], 1, currentStake, scores);
            // postCrawford is decided from the score before the points are added.
            if (scores[1] == winningScore - 1) {
                postCrawford = true;
            }

            scores[0] += currentStake;
        }
    }

    /**
     * scores[1] gains x times the stake, e.g. x=2 at stake 4 adds 8. postCrawford is checked against
     * scores[0] first.
     */
    public void applyResign(int x) {
        presenter.renderer.spinnerEnabled = false;
        phase = 1;
        presenter.showRoundResult(true, false, playerNames[1], x, currentStake, scores);
        if (scores[0] == winningScore - 1) {
            postCrawford = true;
        }

        scores[1] += x * currentStake;
    }

    public void resolveTurn(boolean playerTurn) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (playerTurn) {
                    // For the player, legal source points come from the pair moves for both dice
                    // and a dice combo with no moves committed yet.
                    turnMoves = board.board.getPairMoves(dice[0], dice[1]);
                    int[] diceArray = board.board.makeDiceCombo(dice[0], dice[1], null);
                    legalSources = board.board.collectScoringTotals(turnMoves, diceArray, null);
                    // With no legal source the player can't move. playOpponentMoves(null) runs,
                    // and 800 ms later MoveCompleteTask is queued behind anything posted in the
                    // meantime.
                    if (legalSources.isEmpty()) {
                        board.board.playOpponentMoves(null);
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                handler.post(new MoveCompleteTask(GameEngine.this));
                            }
                        }, 800);
                    } else {
                        presenter.renderer.resignButton.color = GlColors.WHITE;
                        phase = 5;
                        presenter.highlightCells(legalSources);
                    }
                } else {
                    // For the CPU, chooseMove fills moveHistory. A non-empty result is animated
                    // from index 0 in phase 8; an empty one posts MoveAnimTask after 700 ms.
                    presenter.renderer.spinnerEnabled = true;
                    board.chooseMove(moveHistory, dice[0], dice[1], level);
                    if (!moveHistory.isEmpty()) {
                        phase = 8;
                        presenter.animateMoves(moveHistory, 0);
                    } else {
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                handler.post(new MoveAnimTask(GameEngine.this));
                            }
                        }, 700);
                    }
                }
            }
        });
    }

    /**
     * phase and cubeValue change right away; the take/refuse decision runs on the algorithm
     * thread. The double is always taken if the current stake would win the match. Otherwise it is
     * taken above -0.65 from the evaluator while the sides are in contact, and above a 0.38
     * simulated win rate in a race.
     */
    public void cpuAnswerDouble() {
        // Set on the calling thread before the decision task is posted, so phase and cube state
        // are already in place while the decision is pending.
        presenter.renderer.spinnerEnabled = true;
        phase = 12;
        cubeValue = 2;
        handler.post(new Runnable() {
            @Override
            public void run() {
                reportEvent(2, 3, null);
                presenter.renderer.spinnerEnabled = false;

                boolean acceptDouble;
                // Example: scores[0] 4, stake 1 and target 5 give 5 >= 5, so the double is taken
                // without evaluating the position.
                if (scores[0] + currentStake >= winningScore) {
                    acceptDouble = true;
                } else if (!board.board.isRace()) {
                    acceptDouble = board.network.evaluate(board.board) > -0.65;
                } else {
                    acceptDouble = board.simulateWinRate() > 0.38;
                }

                if (acceptDouble) {
                    phase = 4;
                    reportEvent(1, 4, new int[]{1});
                    // The cube is shown at twice the stake with state 5; currentStake itself isn't
                    // changed here.
                    presenter.placeDoublingCube(currentStake * 2, 5);
                } else {
                    phase = 1;
                    reportEvent(1, 4, new int[]{0});
                    presenter.placeDoublingCube(64, 1);
                }
            }
        });
    }

    /**
     * Refuses only if scores[1] plus stake times magnitude stays below winningScore and magnitude
     * is below estimateOutcome. Example: stake 2, magnitude 3, target 7 from 0 passes the first
     * test, since 6 < 7.
     */
    public void cpuAnswerResign(int magnitude) {
        // As in cpuAnswerDouble, spinner and phase are set before the post.
        presenter.renderer.spinnerEnabled = true;
        phase = 11;
        handler.post(new Runnable() {
            @Override
            public void run() {
                reportEvent(2, 5, new int[]{magnitude});
                boolean refuse = false;
                if (scores[1] + currentStake * magnitude < winningScore &&
                        magnitude < board.estimateOutcome(moveHistory, openingRoll ? dice : null)) {
                    refuse = true;
                }

                if (refuse) {
                    presenter.renderer.spinnerEnabled = false;
                    phase = 4;
                    reportEvent(1, 6, new int[]{0});
                    presenter.showResignResponse(true, playerNames[1], false);
                } else {
                    presenter.renderer.spinnerEnabled = false;
                    reportEvent(1, 6, new int[]{1});
                    presenter.showResignResponse(true, playerNames[1], true);
                }
            }
        });
    }

    public static void rollDice(GameEngine engine) {
        // Seeded from a new Random's nextLong, as in startMatch.
        Random rand = new Random(new Random().nextLong());
        engine.dice = new int[]{rand.nextInt(6) + 1, rand.nextInt(6) + 1};
        // Dropping the oldest entry before appending keeps the list at 12 entries or fewer.
        if (engine.doublesList.size() > 11) {
            engine.doublesList.removeFirst();
        }
        if (engine.dice[0] != engine.dice[1]) {
            engine.doublesList.addLast(false);
        } else {
            int count = 0;
            // Counts doubles at every second entry back from the last one, that is two, four, six
            // and more rolls before the one being added. Example: five entries with indices 3 and
            // 1 both true give count 2, so this roll is rerolled.
            for (int i = engine.doublesList.size() - 2; i >= 0; i -= 2) {
                if (engine.doublesList.get(i)) {
                    count++;
                }
            }

            // too many recent doubles: reroll until the dice differ
            if (count > 1) {
                while (engine.dice[0] == engine.dice[1]) {
                    engine.dice = new int[]{rand.nextInt(6) + 1, rand.nextInt(6) + 1};
                }

                // The forced non-double is recorded as false, so later checks count it as an
                // ordinary roll.
                engine.doublesList.addLast(false);
            } else {
                engine.doublesList.addLast(true);
            }
        }
    }

    public static void postRoll(GameEngine engine) {
        // Queues ScoreTask on the algorithm thread, which chooses between a resign offer, a double
        // offer and a plain roll.
        engine.handler.post(new ScoreTask(engine));
    }
}
