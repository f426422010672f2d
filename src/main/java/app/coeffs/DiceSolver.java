/*
 * Picks moves for the computer side of a backgammon-style game with 15 checkers per side, scoring
 * positions with a two-layer network. The inner Board keeps both sides' counts in mirrored
 * coordinates and provides plan enumeration, legality tests, from-to path matching, and paired
 * play and undo steps. Searches play each candidate on the single shared board, evaluate it, then
 * undo it with the returned hit flags, so every play needs its matching undo. chooseMove ranks own
 * plans, may look one opponent roll ahead through expectedScore, then plays its pick and appends
 * records to bestMoves. estimateOutcome, gameOutcome and simulateWinRate run scripted playouts on
 * board copies.
 */
package app.coeffs;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

/**
 * 神经网络引擎类
 * 包含一个人工神经网络实现，用于评估棋盘状态和计算最佳落子位置
 */
public class DiceSolver
{
    /**
     * Returns the map's entries in a new list ordered by value, largest first when ascending is
     * false. Collections.sort is stable, so equal values keep the map's iteration order, which a
     * HashMap does not promise to be numeric. Both directions compare only with > and <, so a NaN
     * value compares equal to everything. Callers read getKey() to index back into their candidate
     * lists.
     */
    public static List<Map.Entry<Integer, Double>> sortEntriesByValue(Map<Integer, Double> map, final boolean ascending) {
        List<Map.Entry<Integer, Double>> list = new LinkedList<Map.Entry<Integer, Double>>(map.entrySet());
        Collections.sort(list, new Comparator<Object>() {
            public int compare(Object o1, Object o2) {
                Map.Entry entry1 = (Map.Entry) o1;
                Map.Entry entry2 = (Map.Entry) o2;
                if (ascending) {
                    if ((Double) (entry1.getValue()) > (Double) (entry2.getValue())) {
                        return 1;
                    } else if ((Double) (entry1.getValue()) < (Double) (entry2.getValue())) {
                        return -1;
                    } else {
                        return 0;
                    }
                } else {
                    if ((Double) (entry1.getValue()) > (Double) (entry2.getValue())) {
                        return -1;
                    } else if ((Double) (entry1.getValue()) < (Double) (entry2.getValue())) {
                        return 1;
                    } else {
                        return 0;
                    }
                }
            }
        });

        return list;

    }
    // 成员变量：神经网络实例和棋盘实例
    public NeuralNet network;
    /**
     * The one board that chooseMove, expectedScore, addSingleMoves, addDoubleMoves and
     * estimateOutcome change in place. The playouts work on copies of it instead.
     */
    public Board board;

    public DiceSolver() {
        this.network = new NeuralNet();
        this.board = new Board();
    }

    /**
     * Stores each side's checkers in that side's own coordinates: indexes 1 to 24 are points, 0
     * counts checkers borne off, and 25 counts hit checkers that must re-enter before anything
     * else moves. A side's point p is the other side's point 25 - p, which is why hit checks look
     * at 25 - landing. Both sides move toward 0. The field initializers give each instance its own
     * arrays, with 2 on 24, 5 on 13, 3 on 8 and 5 on 6 per side, 15 in all.
     */
    public class Board {
        // 是否轮到我方走子
        public boolean ownTurn;

        // 我方棋子分布
        public int[] ownCounts = {0, 0, 0, 0, 0, 0, 5, 0, 3, 0, 0, 0, 0, 5, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 2, 0};

        // 对方棋子分布
        public int[] opponentCounts = {0, 0, 0, 0, 0, 0, 5, 0, 3, 0, 0, 0, 0, 5, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 2, 0};

        public Board() {
            this.ownTurn = true;
        }

        /**
         * Installs new arrays holding the start layout instead of refilling the old ones, so
         * anything still holding the old array references keeps the old counts.
         */
        public void reset(boolean turn) {
            this.ownTurn = turn;
            // 我方棋子分布
            ownCounts = new int[]{0, 0, 0, 0, 0, 0, 5, 0, 3, 0, 0, 0, 0, 5, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 2, 0};
            // 对方棋子分布
            opponentCounts = new int[]{0, 0, 0, 0, 0, 0, 5, 0, 3, 0, 0, 0, 0, 5, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 2, 0};
        }

        /**
         * The game ends when either side has all 15 checkers at index 0. ownTurn plays no part in
         * this test.
         */
        public boolean isGameOver() {
            return ownCounts[0] == 15 || opponentCounts[0] == 15;
        }

        /**
         * Returns the signed result of a finished game from the own side's view, or 0 while play
         * goes on. The result is 1 when the loser has borne off at least one checker; otherwise it
         * is 2 or 3, depending on the loser's highest occupied index. Example: the own side has 15
         * off, the opponent has none off, and the opponent's highest checker is on 20.
         * highestOpponentDie is then 20 > 18, so the result is 3; with the highest checker on 10
         * it would be 2.
         */
        public int terminalScore() {
            if (ownCounts[0] == 15 && opponentCounts[0] > 0) return 1; // 玩家胜利
            if (opponentCounts[0] == 15 && ownCounts[0] > 0) return -1; // 对手胜利
            if (ownCounts[0] == 15 && opponentCounts[0] == 0 && highestOpponentDie() <= 18) return 2; // 玩家胜利
            if (opponentCounts[0] == 15 && ownCounts[0] == 0 && highestOwnDie() <= 18) return -2; // 对手胜利
            if (ownCounts[0] == 15 && opponentCounts[0] == 0 && highestOpponentDie() > 18) return 3; // 玩家胜利
            if (opponentCounts[0] == 15 && ownCounts[0] == 0 && highestOwnDie() > 18) return -3; // 对手胜利
            return 0;
        }

        /**
         * Moves one own checker from from to the landing point passed as die, the second half of a
         * from/landing pair; a landing of 0 or less bears the checker off. If the landing point
         * holds exactly one opponent checker, seen at opponent index 25 - landing, that checker
         * goes to opponent index 25 and true is returned. undoOwnMove needs this flag. Example:
         * landing on own 5 checks opponentCounts[20].
         */
        public final boolean playOwnStep(int from, int die) {
            this.ownCounts[from]--;
            if (die > 0) {
                this.ownCounts[die]++;
                // 检查落点上是否有对方单个棋子
                if( this.opponentCounts[25-die] == 1){
                    // 吃掉对方落单的棋子,送回对方棋盘
                    this.opponentCounts[25-die] = 0;
                    this.opponentCounts[25]++;
                    return true;
                }
            } else {
                this.ownCounts[0]++;
            }
            return false;
        }

        /**
         * Moves are flat from/landing pairs. The returned hit flags line up with the pairs and
         * must be passed to undoOwnMoves. Null or empty moves still pass the turn and return
         * null.
         */
        public boolean[] playOwnMoves(int[] moves) {
            // The turn passes before any step is played, so evaluate sees the opponent to move.
            // Each call is meant to be paired with undoOwnMoves on the same array and the returned
            // flags.
            this.ownTurn = false;
            if (null != moves && moves.length > 0) {
                boolean[] bMoves = new boolean[moves.length / 2];
                for (int i = 0; i < moves.length / 2; i++) {
                    int from = moves[i * 2];
                    int die = moves[i * 2 + 1];
                    bMoves[i] = this.playOwnStep(from, die);
                }
                return bMoves;
            }
            return null;
        }

        /**
         * Undoes the pairs from last to first, each with the hit flag playOwnMoves returned for
         * it, so the board passes back through the states it went through while playing. With null
         * or empty moves only the turn flag is restored, and bMoves is not read, so it may be
         * null.
         */
        public void undoOwnMoves(int[] moves, boolean[] bMoves) {
            this.ownTurn = true;
            if (null != moves && moves.length > 0) {
                for (int i = moves.length / 2 - 1; i >= 0; i--) {
                    int from = moves[i * 2];
                    int die = moves[i * 2 + 1];
                    undoOwnMove(from, die, bMoves[i]);
                }
            }
        }

        // 获取对方所有可能的移动方法
        public List<int[]> getPairMoves(final int die1, final int die2) {
            // Lists the opponent's plans for the roll as flat from/landing arrays, with over-long
            // bear-off landings clamped to 0. Doubles run four steps of the same die. Two
            // different dice are enumerated in both orders, so equal plans can appear twice. Only
            // plans with the largest pip total are kept, and an empty result means the opponent
            // cannot move with this roll. Checkers are moved only temporarily and are restored
            // before returning.
            ArrayList<int[]> moves = new ArrayList<int[]>();
            if (die1 == die2) {
                enumerateOpponentPlans(moves, 4, null, new int[]{die1, die1, die1, die1});
            } else {
                enumerateOpponentPlans(moves, 2, null, new int[]{die1, die2});
                enumerateOpponentPlans(moves, 2, null, new int[]{die2, die1});
            }
            // 筛选出移动方法中包含最多棋子的那些方案
            int iMax = 0;
            //筛选出步长最大的
            for (int i = 0; i < moves.size(); i++) {
                // Example: with 6 and 1, if one plan plays both dice (total 7) and another plays
                // only the 6 (total 6), iMax becomes 7 and only the full plans are kept. If no
                // plan can play both dice, plans using only the 6 beat those using only the 1.
                if (moves.get(i)[0] > iMax) {
                    iMax = moves.get(i)[0];
                }
            }
            //筛选出跟步长最大的方案
            List<int[]> lste = new ArrayList<>();
            for (int[] step : moves) {
                if (step[0] == iMax) {
                    int[] v = new int[step.length - 1];
                    for (int i = 0; i < v.length; ++i) {
                        // The copy drops the leading pip total. A negative landing from bearing
                        // off with a larger die becomes 0, the borne-off index.
                        if (step[i + 1] < 0) {
                            v[i] = 0;
                        } else {
                            v[i] = step[i + 1];
                        }
                    }
                    lste.add(v);
                }
            }
            return lste;
        }

        // 在去掉已走步骤后的方案中查找从 from 走到 to 的步骤
        public int[] findPath(int from, int to, List<int[]> plans, int[] matchedSteps) {
            // Finds steps in the plans that carry one checker from from to to, after removing the
            // steps in matchedSteps from each plan; plans that lack any matched step are dropped.
            // It tries one step first, then chains of two, three and four steps, where each
            // landing equals the next step's start. It returns the first match as flat
            // from/landing pairs, or null. matchedSteps must be non-null, since removeMatched
            // reads its length.
            List<int[]> remaining = new ArrayList<>();
            for (int k = 0; k < plans.size(); k++) {
                int[] plan = this.removeMatched(matchedSteps, plans.get(k));
                if (null != plan) {
                    remaining.add(plan);
                }
            }
            // Clamping here changes only the fresh arrays that removeMatched built, never the
            // caller's plans.
            for (int[] plan : remaining) {
                for (int i = 0; i < plan.length; i++) {
                    if (plan[i] < 0) {
                        plan[i] = 0;
                    }
                }
            }
            // 一步到达
            for (int[] plan : remaining) {
                for (int i = 0; i < plan.length / 2; i++) {
                    int index = i * 2;
                    if (from == plan[index]) {
                        index++;
                        if (index < plan.length && to == plan[index]) {
                            return new int[]{from, to};
                        }
                    }
                }
            }
            // 两步到达
            for (int[] plan : remaining) {
                // Example: the remaining plan {13, 8, 8, 5} with from 13 and to 5. No single pair
                // goes from 13 to 5, but pair 0 lands on 8 and pair 1 starts on 8 and lands on 5,
                // giving {13, 8, 8, 5}. Only pairs after the first step are tried as the second
                // step.
                for (int i = 0; i < plan.length / 2; i++) {
                    int index = i * 2;
                    if (from == plan[index]) {
                        for (int j = index + 2; j < plan.length - 1; j += 2) {
                            if (plan[index + 1] == plan[j] && to == plan[j + 1]) {
                                return new int[]{from, plan[j], plan[j], to};
                            }
                        }
                    }
                }
            }
            // 三步到达
            for (int[] plan : remaining) {
                // A six-entry plan holds three remaining steps and is returned only when all three
                // chain in their listed order. An eight-entry plan is checked for the four ordered
                // ways to pick three of its pairs: skipping the last, the third, the second or the
                // first pair.
                if (plan.length == 6) {
                    if (from == plan[0] && plan[1] == plan[2] && plan[3] == plan[4] && to == plan[5]) {
                        return plan;
                    }
                } else if (plan.length == 8) {
                    if (from == plan[0] && plan[1] == plan[2] && plan[3] == plan[4] && to == plan[5]) {
                        return new int[]{plan[0], plan[1], plan[2], plan[3], plan[4], plan[5]};
                    }
                    if (from == plan[0] && plan[1] == plan[2] && plan[3] == plan[6] && to == plan[7]) {
                        return new int[]{plan[0], plan[1], plan[2], plan[3], plan[6], plan[7]};
                    }
                    if (from == plan[0] && plan[1] == plan[4] && plan[5] == plan[6] && to == plan[7]) {
                        return new int[]{plan[0], plan[1], plan[4], plan[5], plan[6], plan[7]};
                    }
                    if (from == plan[2] && plan[3] == plan[4] && plan[5] == plan[6] && to == plan[7]) {
                        return new int[]{plan[2], plan[3], plan[4], plan[5], plan[6], plan[7]};
                    }
                }
            }
            // 四步到达
            for (int[] plan : remaining) {
                // Only a full eight-entry plan qualifies here, and only when its four steps form
                // one chain from from to to, such as four moves of a single checker.
                if (plan.length == 8 && from == plan[0] && plan[1] == plan[2] && plan[3] == plan[4] && plan[5] == plan[6]
                        && to == plan[7]) {
                    return plan;
                }
            }
            return null;
        }

        /**
         * Returns the dice still to be played after the steps in matchedSteps, which holds two
         * entries per step. For doubles this is four copies minus one per step, and an empty array
         * once four or more steps are matched. For two dice, after one step the pip distance from
         * - landing shows which die was used, and the other die is returned. A distance that
         * matches neither die leaves the smaller die. Example: with dice 5 and 3, the step 2 to 0
         * has distance 2, which matches neither, so {3} is returned.
         */
        public int[] makeDiceCombo(int die1, int die2, int[] matchedSteps) {
            if (die1 == die2) {
                if (null == matchedSteps || matchedSteps.length == 0) {
                    return new int[]{die1, die1, die1, die1};
                } else if (matchedSteps.length == 2) {
                    return new int[]{die1, die1, die1};
                } else if (matchedSteps.length == 4) {
                    return new int[]{die1, die1};
                } else if (matchedSteps.length == 6) {
                    return new int[]{die1};
                } else {
                    return new int[]{};
                }
            } else {
                if (null == matchedSteps || matchedSteps.length == 0) {
                    return new int[]{die1, die2};
                } else if (matchedSteps.length == 2) {
                    if ((matchedSteps[0] - matchedSteps[1]) == die1) {
                        return new int[]{die2};
                    } else if ((matchedSteps[0] - matchedSteps[1]) == die2) {
                        return new int[]{die1};
                    } else {
                        return new int[]{Math.min(die1, die2)};
                    }
                } else {
                    return new int[]{};
                }
            }
        }

        // 判断移动能到达的位置
        public Set<Integer> getReachableTotals(int total, int[] dice, List<int[]> possibleMoves, int[] matchedSteps) {
            // Collects the opponent landing points, with 0 meaning bearing off, that a checker on
            // total can reach with the given dice after the steps in matchedSteps. For two
            // different dice it first scans the plans for steps starting on total. It then checks
            // each die with canScore and plays a trial step to see whether the second die can
            // follow. Doubles or a single remaining die go through collectTotals. The board is
            // restored before returning, and matchedSteps must be non-null when possibleMoves is
            // non-empty.
            Set<Integer> reachableTotals = new HashSet<>();
            if (dice.length == 2 && dice[0] != dice[1]) {
                boolean flag0 = false;
                boolean flag1 = false;
                int ninside = this.highestOpponentDie();
                // 通过移动方法枚举判断从 total 出发可走的点数
                if (!possibleMoves.isEmpty()) {
                    if (matchedSteps.length > 0) {
                        // 先去掉已走的步骤
                        for (int[] theMove : possibleMoves) {
                            int[] plan = this.removeMatched(matchedSteps, theMove);
                            if (null != plan) {
                                // 从方案的子步骤列表中取值
                                for (int i = 0; i < plan.length / 2; i++) {
                                    // flag0 and flag1 record that some plan plays dice[0] or
                                    // dice[1] as a single step from total. Trial steps below are
                                    // made only for a die whose flag is set.
                                    if (plan[i * 2] == total) {
                                        if (plan[i * 2 + 1] == total - dice[0] ) {
                                            flag0 = true;
                                            continue;
                                        }
                                        if (plan[i * 2 + 1] == total - dice[1]) {
                                            flag1 = true;
                                            continue;
                                        }
                                        // A step from total that matches neither die can be a
                                        // bear-off whose landing was clamped to 0. Example: with
                                        // dice 5 and 3 and a step 2 to 0, the landing 0 differs
                                        // from both -3 and -1, so when 2 is the opponent's highest
                                        // point, 0 is added.
                                        if (total == ninside) {
                                            reachableTotals.add(0);
                                            continue;
                                        }
                                    }
                                }
                            }
                        }
                    } else {
                        for (int[] theMove : possibleMoves) {
                            for (int i = 0; i < theMove.length / 2; i++) {
                                if (theMove[i * 2] == total) {
                                    if (theMove[i * 2 + 1] == total - dice[0] ) {
                                        flag0 = true;
                                        continue;
                                    }
                                    if (theMove[i * 2 + 1] == total - dice[1]) {
                                        flag1 = true;
                                        continue;
                                    }
                                    if (total == ninside) {
                                        reachableTotals.add(0);
                                        continue;
                                    }
                                }
                            }
                        }
                    }
                }

                // r1: 先走 dice[0] 时是否吃子; r11/r2: 各自能否继续走另一颗骰子
                boolean r1 = false;
                boolean r11 = false;
                // The trial step goes through playOpponentStepFlag, so a hit on a lone own checker
                // is applied while the follow-up die is checked, and undoOpponentMove then
                // reverses it with the same flag. A landing of 0 or less is recorded as 0 and
                // counts as a bear-off, and canScore refuses any further step from it.
                if (flag0 && canScore(total, dice[0]) && !this.isGameOver()) {
                    int i = total - dice[0];
                    if (i <= 0) {
                        reachableTotals.add(0);
                    } else {
                        reachableTotals.add(i);
                    }
                    r1 = playOpponentStepFlag(total, i);
                    if (canScore(i, dice[1]) && !this.isGameOver()) {
                        r11 = true;
                    } else {
                        r11 = false;
                    }
                    undoOpponentMove(total, i, r1);
                }

                boolean r2 = false;
                if (flag1 && canScore(total, dice[1]) && !this.isGameOver()) {
                    int i = total - dice[1];
                    if (i <= 0) {
                        reachableTotals.add(0);
                    } else {
                        reachableTotals.add(i);
                    }
                    boolean r = playOpponentStepFlag(total, i);
                    // When neither trial step hit, the combined landing of dice[1] then dice[0] is
                    // added here directly. r2 is set only when one of the trial steps hit and
                    // dice[0] can still follow.
                    if (!r1 && !r && canScore(i, dice[0]) && !this.isGameOver()) {
                        int j = i - dice[0];
                        if (j <= 0) {
                            reachableTotals.add(0);
                        } else {
                            reachableTotals.add(j);
                        }
                    } else if (canScore(i, dice[0]) && !this.isGameOver()) {
                        r2 = true;
                    } else {
                        r2 = false;
                    }
                    undoOpponentMove(total, i, r);
                }

                // The sum landing is added here only when exactly one of r11 and r2 holds; when
                // both hold or neither does, it is not added here. Example: total 13 with dice 5
                // and 3 gives j = 5.
                if (r11 && !r2 || !r11 && r2) {
                    int j = total - dice[0] - dice[1];
                    if (j <= 0) {
                        reachableTotals.add(0);
                    } else {
                        reachableTotals.add(j);
                    }
                }

            } else {
                // Doubles, or a dice array that is not two different values, chain the same
                // checker through collectTotals; possibleMoves and matchedSteps are not consulted
                // on this path.
                this.collectTotals(reachableTotals, total, dice, 0);
            }
            return reachableTotals;
        }

        // 撤销我方的一步移动
        public void undoOwnMove(int from, int die, boolean bMove) {
            // Reverses playOwnStep for the same from, landing and returned hit flag. A hit is
            // undone by putting exactly one opponent checker back on 25 - landing, since the hit
            // removed a lone checker there.
            this.ownCounts[from]++;
            if (die > 0) {
                this.ownCounts[die]--;
                if (bMove) {
                    //将被吃的对手棋子放回原位
                    this.opponentCounts[25 - die] = 1;
                    this.opponentCounts[25]--;
                }
            } else {
                this.ownCounts[0]--;
            }
        }

        /**
         * Opponent counterpart of playOwnStep: die is the landing point, 0 or less bears the
         * checker off, and a lone own checker on own index 25 - landing is sent to ownCounts[25].
         * Example: when the opponent steps 13 to 8 and own index 17 holds one checker, that
         * checker is hit and true is returned for undoOpponentMove.
         */
        public boolean playOpponentStepFlag(int from, int die) {
            this.opponentCounts[from]--;
            if (die > 0) {
                this.opponentCounts[die]++;
                // 检查落点上是否有我方单个棋子
                if(this.ownCounts[25-die] == 1){
                    // 吃掉我子
                    this.ownCounts[25-die] = 0;
                    this.ownCounts[25]++;
                    return true;
                }
            } else {
                this.opponentCounts[0]++;
            }
            return false;
        }

        /**
         * Unlike playOpponentStepFlag, die here is a pip count: the landing is from - die, 0 or
         * less means a bear-off, and no hit is checked. enumerateOpponentPlans and collectTotals
         * pair it with undoOpponentStep to move checkers only while searching.
         */
        public final void playOpponentStep(int from, int die) {
            this.opponentCounts[from]--;
            int i = from - die;
            if (i <= 0) {
                this.opponentCounts[0]++;
            } else {
                this.opponentCounts[i]++;
            }
        }


        /**
         * Plays opponent from/landing pairs with hits and gives the turn to the own side. It
         * returns per-pair hit flags for undoOpponentMoves, or null for null or empty moves, in
         * which case it only passes the turn.
         */
        public boolean[] playOpponentMoves(int[] moves) {
            this.ownTurn = true;
            if (null != moves && moves.length > 0) {
                boolean[] bMoves = new boolean[moves.length / 2];
                for (int i = 0; i < moves.length / 2; i++) {
                    int from = moves[i * 2];
                    int die = moves[i * 2 + 1];
                    bMoves[i] = this.playOpponentStepFlag(from, die);
                }
                return bMoves;
            }
            return null;
        }

        /**
         * Reverses playOpponentStepFlag. A hit puts one own checker back on 25 - landing and
         * removes it from ownCounts[25].
         */
        public void undoOpponentMove(int from, int die, boolean bMove) {
            this.opponentCounts[from]++;
            if (die > 0) {
                this.opponentCounts[die]--;
                if (bMove) {
                    this.ownCounts[25 - die] = 1;
                    this.ownCounts[25]--;
                }
            } else {
                this.opponentCounts[0]--;
            }
        }

        /**
         * Reverses playOpponentStep with the same from and pip count. The landing is recomputed
         * the same way, so a bear-off is taken back from index 0.
         */
        public final void undoOpponentStep(int from, int die) {
            int i = from - die;
            if (i <= 0) {
                this.opponentCounts[0]--;
            } else {
                this.opponentCounts[i]--;
            }
            this.opponentCounts[from]++;
        }

        /**
         * Undoes pairs from last to first with their hit flags and gives the turn back to the
         * opponent. bMoves is read only when moves is non-empty.
         */
        public void undoOpponentMoves(int[] moves, boolean[] bMoves) {
            this.ownTurn = false;
            if (null != moves && moves.length > 0) {
                for (int i = moves.length / 2 - 1; i >= 0; i--) {
                    int from = moves[i * 2];
                    int die = moves[i * 2 + 1];
                    undoOpponentMove(from, die, bMoves[i]);
                }
            }
        }

        /**
         * Returns a new array one longer than old, or a one-element array for null. Each recursive
         * branch of the plan enumerators therefore keeps its own steps array, and sibling branches
         * never see each other's additions.
         */
        public final int[] appendInt(int[] old, int val) {
            int[] i = null;
            if (null == old) {
                i = new int[]{val};
            } else {
                int[] newArr = new int[old.length + 1];
                System.arraycopy(old, 0, newArr, 0, old.length);
                newArr[old.length] = val;
                i = newArr;
            }
            return i;
        }

        // 记录可能的移动方法
        public final void recordPath(List<int[]> plans, int[] steps, int[] dice) {
            // Stores a plan as [pip total, from1, landing1, from2, landing2, ...], where landing =
            // from - die and may be negative for a bear-off. Only the dice actually used are
            // summed, so a partial plan has a smaller total. Example: steps {13, 8} with dice {5,
            // 3} give {8, 13, 8, 8, 5}. A null steps array, which means not even the first die
            // could be played, records nothing.
            if (null != steps) {
                int[] plan = new int[steps.length * 2 + 1];
                int stepCount = 0;
                for (int i = 0; i < steps.length; i++) {
                    stepCount += dice[i];
                    plan[i * 2 + 1] = steps[i];
                    plan[i * 2 + 2] = steps[i] - dice[i];
                }
                plan[0] = stepCount;
                plans.add(plan);
            }
        }

        /**
         * Walks depth-first, moving the same opponent checker die after die from total and adding
         * each landing, or 0 for a bear-off, to totals. It stops when a die cannot be played or
         * the game is over. Each trial step is undone with the same die before returning, so the
         * board ends unchanged. Example: total 13 with doubles of 3, all legal, adds 10, 7, 4 and
         * 1.
         */
        public final void collectTotals(Set<Integer> totals, int total, int[] dice, int index) {
            if (index < dice.length && !this.isGameOver()) {
                if (this.canScore(total, dice[index])) {
                    int i = total - dice[index];
                    if (i <= 0) {
                        totals.add(0);
                    } else {
                        totals.add(i);
                    }
                    this.playOpponentStep(total, dice[index]);
                    index++;
                    if (index < dice.length) {
                        collectTotals(totals, i, dice, index);
                    }
                    this.undoOpponentStep(total, dice[index - 1]);
                }
            }
        }

        // 删除两组移动方法中重复的部分,返回剩余步骤
        public int[] removeMatched(final int[] steps, final int[] plan2) {
            // Works on a copy, so the caller's plan is untouched. Each matched pair in the copy is
            // overwritten with -1000, a value no point index takes, so a second identical played
            // step must find a different pair. Duplicate steps are thus consumed one at a time.
            final int[] plan1 = new int[plan2.length];
            for (int i = 0; i < plan2.length; i++) {
                plan1[i] = plan2[i];
            }
            final int recordedNum = -1000;

            // 根据已走的步骤，在移动方案中逐一删除匹配的子步骤
            for (int i = 0; i < steps.length / 2; i++) {
                int j = 0;
                // 从方案的子步骤列表中取值，查找重复子步骤
                for (j = 0; j < plan2.length / 2; j++) {
                    boolean matched = false;
                    // A pair matches a played step when both start on the same point and either
                    // the landings are equal or the plan's landing is negative while the played
                    // landing is 0, which is the same bear-off after clamping.
                    if (plan1[j * 2] == steps[i * 2]) {
                        if ((plan1[j * 2 + 1] >= 0) &&
                                (steps[i * 2 + 1] == plan1[j * 2 + 1])) {
                            matched = true;
                            plan1[j * 2] = recordedNum;
                            plan1[j * 2 + 1] = recordedNum;
                        } else if (plan1[j * 2 + 1] < 0 && steps[i * 2 + 1] == 0) {
                            // 落点为负表示出子，与落点为 0 的步骤匹配
                            matched = true;
                            plan1[j * 2] = recordedNum;
                            plan1[j * 2 + 1] = recordedNum;
                        }
                    }

                    if (matched) {
                        break;
                    }
                }
                // If the inner loop ran to the end without a break, this played step is not in the
                // plan, and the whole plan is rejected with null.
                if (j == plan2.length / 2) {
                    return null;
                }
            }

            int m = 0;
            // Each played step removed exactly two entries, so the result has plan2.length -
            // steps.length entries, kept in their original order. Example: plan {13, 8, 8, 5} with
            // steps {13, 8} gives {8, 5}; with steps {6, 1} the result is null.
            int[] result = new int[plan2.length - steps.length];
            for (int i = 0; i < plan2.length; i++) {
                if (plan1[i] != recordedNum) {
                    result[m] = plan1[i];
                    m++;
                }
            }
            return result;
        }

        // 双方棋子是否已脱离接触
        public boolean isRace() {
            // In own coordinates, the opponent's rearmost checker sits on 25 - highestOpponent and
            // moves upward, while own checkers move downward from highestOwn. Once highestOwn is
            // at or below that point, the two sides can no longer meet. Example: own rearmost on 9
            // and opponent rearmost on its 16 gives 25, a race. With the opponent on its 17 (own
            // 8) the sum is 26, and contact remains.
            int highestOwn = highestOwnDie();
            int highestOpponent = highestOpponentDie();
            return (highestOwn + highestOpponent <= 25);
        }

        /**
         * Checks whether an opponent checker on from can move die pips. The landing from - die is
         * converted to own coordinates as 25 - from + die, and two or more own checkers there
         * block it. Example: from 13 with die 5 lands on opponent 8, which is own 17. While
         * opponentCounts[25] is positive, only index 25 may move. A from of 0 or below, or an
         * empty from, is refused.
         */
        public final boolean canScore(int from, int die) {
            if (from <= 0 || opponentCounts[from] == 0) {
                return false;
            }

            // 如果 opponentCounts[25] > 0，则只能移动被吃棋子
            // 如果 opponentCounts[25] == 0，则可以自由移动
            if (opponentCounts[25] > 0 && from != 25) {
                return false;
            }

            // 计算对方移动后的落点
            int to = 25 - from + die;

            // 落点被我方两个以上棋子占据则不能落子
            if (to <= 24 && ownCounts[to] >= 2) {
                return false;
            }

            if (from - die > 0) {
                return true;
            }
            // 出子时所有棋子须已在家中，点数超出时只能移动最高位置的棋子
            int maxFrom = highestOpponentDie();
            // A bear-off needs every opponent checker within indexes 1 to 6, and then either an
            // exact roll or a move from the highest point. Example: with the highest checker on 4,
            // a 6 bears that checker off, but a 6 from point 2 is refused while 4 is occupied.
            return maxFrom <= 6 && (maxFrom == from || from - die >= 0);
        }

        /**
         * Returns the start points of remaining plan steps, after matchedSteps are removed, where
         * the step's own pip distance is legal now and at least one die in dice can also be played
         * from that point. A null or empty matchedSteps uses the plans as they are, and an empty
         * plans list gives an empty set.
         */
        public Set<Integer> collectScoringTotals(List<int[]> plans, int []dice, int[] matchedSteps) {
            // 先去掉已走的步骤，再收集可以继续走子的起点
            Set<Integer> scoringTotals = new HashSet<>();
            if (!plans.isEmpty()) {
                if (null != matchedSteps && matchedSteps.length > 0) {
                    for (int[] theMove : plans) {
                        int[] plan = this.removeMatched(matchedSteps, theMove);
                        if (null != plan) {
                            for (int i = 0; i < plan.length / 2; i++) {
                                // The second argument is a pip count, from - landing. A clamped
                                // bear-off landing of 0 gives the checker's full distance.
                                if (canScore(plan[i * 2], plan[i * 2] - plan[i * 2 + 1])) {
                                    for (int j = 0; j < dice.length; j++) {
                                        if (canScore(plan[i * 2], dice[j])) {
                                            scoringTotals.add(plan[i * 2]);
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }
                } else {
                    for (int[] theMove : plans) {
                        for (int i = 0; i < theMove.length / 2; i++) {
                            if (canScore(theMove[i * 2], theMove[i * 2] - theMove[i * 2 + 1])) {
                                for (int j = 0; j < dice.length; j++) {
                                    if (canScore(theMove[i * 2], dice[j])) {
                                        scoringTotals.add(theMove[i * 2]);
                                        break;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            return scoringTotals;
        }

        /**
         * Depth-first enumeration of own plans, playing the dice in array order. Checkers are
         * moved in ownCounts while descending and restored afterwards. Each complete plan, and
         * each dead end where the next die cannot be played, goes into plans through recordPath.
         * Legality mirrors canScore from the own side: the bar comes first, no landing on two or
         * more opponent checkers, and the bear-off rule applies.
         */
        public final void enumerateOwnPlans(List<int[]> plans, int count, int[] steps, int[] dice) {
            if (count == 0) {
                this.recordPath(plans, steps, dice);
            } else {
                int paths = 0;
                int die = dice[dice.length - count];
                // 取出起步落子点
                int maxPos = 25;
                if (null != steps) {
                    // Each later step starts at or below the previous step's start point, which
                    // keeps the same steps from being listed in a second order for the same dice.
                    // For two different dice, callers run both die orders.
                    maxPos = steps[steps.length - 1];
                }
                for (int i = maxPos; i >= 0; i--) {
                    boolean flag = false;
                    if (i > 0) {
                        flag = ownCounts[i] != 0;
                        if (flag) {
                            // 如果 ownCounts[25] > 0，则只能移动被吃棋子
                            // 如果 ownCounts[25] == 0，则可以自由移动
                            if (ownCounts[25] > 0 && i != 25) {
                                flag = false;
                            } else {
                                // The own move from i to i - die lands on opponent index 25 - i +
                                // die, and a value above 24 means a bear-off. Example: i = 24 with
                                // die 6 lands on own 18, which is opponent 7.
                                int to = 25 - i + die;
                                flag = to > 24 || opponentCounts[to] < 2;
                                if (flag) {
                                    int highestOwn = highestOwnDie();
                                    if (i - die > 0) {
                                        flag = true;
                                    } else {
                                        // Bearing off needs all own checkers at 6 or below, then
                                        // either an exact roll or a move from the highest point.
                                        // highestOwn is read after the earlier steps of this plan
                                        // have been applied.
                                        flag = highestOwn <= 6 ? (highestOwn == i || i - die >= 0) : false;
                                    }
                                }
                            }
                        }
                    }

                    if (flag) {
                        paths++;
                        // The trial move mirrors playOwnStep but without hits. It must be undone
                        // with the same index after the recursive call, so that sibling branches
                        // start from the same board.
                        this.ownCounts[i]--;
                        int index = i - die;
                        if (index <= 0) {
                            this.ownCounts[0]++;
                        } else {
                            this.ownCounts[index]++;
                        }
                        enumerateOwnPlans(plans, count - 1, appendInt(steps, i), dice);
                        if (i - die <= 0) {
                            this.ownCounts[0]--;
                        } else {
                            this.ownCounts[i - die]--;
                        }
                        this.ownCounts[i]++;
                    }
                }
                // A node with no legal step records the steps so far, so plans that use fewer dice
                // still appear. Callers then keep only the largest pip total.
                if (paths == 0) {
                    this.recordPath(plans, steps, dice);
                }
            }
        }

        /**
         * Same enumeration for the opponent, using canScore for legality and the pip-count pair
         * playOpponentStep and undoOpponentStep for trial moves. In this file, getPairMoves is its
         * caller.
         */
        public final void enumerateOpponentPlans(List<int[]> plans, int count, int[] steps, int[] dice) {
            if (count == 0) {
                this.recordPath(plans, steps, dice);
            } else {
                int paths = 0;
                int d = dice[dice.length - count];
                // 取出起步落子点
                int maxPos = 25;
                if (null != steps) {
                    maxPos = steps[steps.length - 1];
                }
                for (int i = maxPos; i >= 0; i--) {
                    if (canScore(i, d)) {
                        paths++;
                        playOpponentStep(i, d);
                        enumerateOpponentPlans(plans, count - 1, appendInt(steps, i), dice);
                        undoOpponentStep(i, d);
                    }
                }
                if (paths == 0) {
                    recordPath(plans, steps, dice);
                }
            }
        }

        public Board(Board other) {
            this.ownTurn = other.ownTurn;
            // Copies the counts into this instance's own arrays, which the field initializers
            // created, so playouts on the copy never change the source board.
            System.arraycopy(other.ownCounts, 0, this.ownCounts, 0, other.ownCounts.length);
            System.arraycopy(other.opponentCounts, 0, this.opponentCounts, 0, other.opponentCounts.length);
        }

        public final int highestOwnDie() {
            // Scans from 25 down for the first occupied index. Index 0 is included, so a side with
            // every checker borne off gets 0. The default of 25 is returned only if every count is
            // zero.
            int highest = 25;
            for (int i = 25; i >= 0; i--) {
                if (ownCounts[i] > 0) {
                    highest = i;
                    break;
                }
            }
            return highest;
        }

        // 计算对方棋盘中最高的一颗有效棋子
        public final int highestOpponentDie() {
            // Same scan as highestOwnDie, over opponentCounts.
            int highest = 25;
            for (int i = 25; i >= 0; i--) {
                if (opponentCounts[i] > 0) {
                    highest = i;
                    break;
                }
            }
            return highest;
        }

        public boolean hasAnyMove() {
            // True when at least one of the 21 distinct rolls gives the opponent a non-empty plan
            // list. Short-circuit evaluation stops at the first roll that works, but a side that
            // cannot move costs 21 full enumerations.
            if (!getPairMoves(1, 1).isEmpty()
                    || !getPairMoves(1, 2).isEmpty()
                    || !getPairMoves(1, 3).isEmpty()
                    || !getPairMoves(1, 4).isEmpty()
                    || !getPairMoves(1, 5).isEmpty()
                    || !getPairMoves(1, 6).isEmpty()
                    || !getPairMoves(2, 2).isEmpty()
                    || !getPairMoves(2, 3).isEmpty()
                    || !getPairMoves(2, 4).isEmpty()
                    || !getPairMoves(2, 5).isEmpty()
                    || !getPairMoves(2, 6).isEmpty()
                    || !getPairMoves(3, 3).isEmpty()
                    || !getPairMoves(3, 4).isEmpty()
                    || !getPairMoves(3, 5).isEmpty()
                    || !getPairMoves(3, 6).isEmpty()
                    || !getPairMoves(4, 4).isEmpty()
                    || !getPairMoves(4, 5).isEmpty()
                    || !getPairMoves(4, 6).isEmpty()
                    || !getPairMoves(5, 5).isEmpty()
                    || !getPairMoves(5, 6).isEmpty()
                    || !getPairMoves(6, 6).isEmpty()) {
                return true;
            }

            return false;
        }
    }


    /**
     * Picks and plays a move for the own side with the given dice. Appends [1, from, to] to
     * bestMoves for each step, plus [2, point, 25] for each opponent checker hit. level
     * is the game level: 1 and 2 have their own branches, and any other value uses the default
     * branch. Leaves ownTurn false.
     */
    public void chooseMove(List<int[]> bestMoves, int die1, int die2, int level) {

        // Works on the shared board: every candidate is played, scored and undone, and only the
        // final choice stays applied. Candidate plans are built here, filtered to the largest pip
        // total and clamped, in the same way getPairMoves does for the opponent.
        Board board =  this.board;
        List<int[]> myMoves = new ArrayList<>();
        // Two different dice are enumerated in both orders, because enumerateOwnPlans plays dice
        // in array order; doubles play the same die four times.
        if (die1 != die2) {
            board.enumerateOwnPlans(myMoves, 2, null, new int[] { die1, die2 });
            board.enumerateOwnPlans(myMoves, 2, null, new int[] { die2, die1 });
        }else{
            board.enumerateOwnPlans(myMoves, 4, null, new int[] { die1, die1, die1, die1 });
        }
        int iMax = 0;
        //筛选出步长最大的
        for (int i = 0; i < myMoves.size(); i++) {
            if (myMoves.get(i)[0] > iMax) {
                iMax = myMoves.get(i)[0];
            }
        }
        //筛选出跟步长最大的方案
        List<int[]> lste = new ArrayList<>();
        for (int[] step : myMoves) {
            if (step[0] == iMax) {
                int[] v = new int[step.length - 1];
                for (int i = 0; i < v.length; ++i) {
                    if (step[i + 1] < 0) {
                        v[i] = 0;
                    } else {
                        v[i] = step[i + 1];
                    }
                }
                lste.add(v);
            }
        }
        int[] inside = null;
        if (!lste.isEmpty()) {
            Map<Integer, Double> mapRate = new HashMap<>();
            // In a race, each candidate's network score is lowered by a penalty for own checkers
            // not yet borne off, and the penalty grows sharply with distance.
            if (board.isRace()) {
                // 脱离接触后，对未回家的棋子按距离扣分
                for (int k = 0; k < lste.size(); k++) {
                    // 模拟我方落子
                    boolean[] bmove = board.playOwnMoves(lste.get(k));
                    double dRateAll = network.evaluate(board);
                    for (int i = 1; i <= 6; i++) {
                        if (board.ownCounts[i] > 0) {
                            dRateAll -= board.ownCounts[i] * 5;
                        }
                    }
                    for (int i = 7; i <= 18; i++) {
                        if (board.ownCounts[i] > 0) {
                            // 6 + i - 6 is just i, so each checker on points 7 to 18 costs 100
                            // times its point. Example: two checkers on 10 subtract 2000.
                            dRateAll -= (6 + i - 6) * board.ownCounts[i] * 100;
                        }
                    }

                    for (int i = 19; i <= 23; i++) {
                        if (board.ownCounts[i] > 0) {
                            // 6 + i - 18 is i - 12, weighted by 10000. Example: one checker on 20
                            // subtracts 80000. Points 1 to 6 cost only 5 per checker, and index 24
                            // and the bar are not penalized.
                            dRateAll -= (6 + i - 18) * board.ownCounts[i] * 10000;
                        }
                    }

                    mapRate.put(Integer.valueOf(k), dRateAll);
                    board.undoOwnMoves(lste.get(k), bmove);
                }
            } else {
                for (int k = 0; k < lste.size(); k++) {
                    // 模拟我方落子
                    boolean[] bmove = board.playOwnMoves(lste.get(k));
                    mapRate.put(Integer.valueOf(k), network.evaluate(board));
                    board.undoOwnMoves(lste.get(k), bmove);
                }
            }

            List<Map.Entry<Integer, Double>> list
                    = sortEntriesByValue(mapRate, false);
            // The ranked list is in descending score order. Level 2 takes the top plan. Level 1
            // takes the second plan in a race and the sixth otherwise, falling back to the first
            // or the last plan when the list is shorter. Any other level takes the top plan in a
            // race and otherwise looks one opponent roll ahead.
            switch (level) {
                case 2:
                    // 最弱
                    if (list.size() >= 1) {
                        inside = lste.get(list.get(0).getKey());
                    }
                    break;
                case 1:
                    // 中等
                    if (board.isRace()) {
                        if (list.size() >= 2) {
                            inside = lste.get(list.get(1).getKey());
                        } else {
                            if (list.size() >= 1) {
                                inside = lste.get(list.get(0).getKey());
                            }
                        }
                    } else {
                        if (list.size() >= 6) {
                            inside = lste.get(list.get(5).getKey());
                        } else {
                            if (list.size() >= 1) {
                                inside = lste.get(list.get(list.size() - 1).getKey());
                            }
                        }
                    }
                    break;
                default:
                    // 最强
                    if (board.isRace()) {
                        if (list.size() >= 1) {
                            inside = lste.get(list.get(0).getKey());
                        }
                    } else {
                        double dRate = -Double.MAX_VALUE;
                        // Only the nine highest-ranked candidates are searched. Each one costs 21
                        // expectedScore calls, and each of those enumerates every opponent plan
                        // for its roll.
                        for (int k = 0; k < lste.size() && k < 9; k++) {
                            int[] candidate = lste.get(list.get(k).getKey());
                            // 模拟我方落子
                            boolean[] bmove = board.playOwnMoves(candidate);
                            if (board.isGameOver()) {
                                // 如果游戏结束，直接按结局得分判断
                                double score = board.terminalScore();
                                // A candidate that ends the game is scored by terminalScore
                                // instead of the lookahead, and compared against dRate directly.
                                if (score > dRate) {
                                    dRate = score;
                                    inside = candidate;
                                }
                            } else {
                                // 按对方各种骰子组合估算期望得分
                                double dSum1 = expectedScore(1, 1) + 2.0 * expectedScore(1, 2) + 2.0 * expectedScore(1, 3)
                                        + 2.0 * expectedScore(1, 4) + 2.0 * expectedScore(1, 5) + 2.0 * expectedScore(1, 6);
                                double dSum2 = expectedScore(2, 2) + dSum1 + 2.0 * expectedScore(2, 3) + 2.0 * expectedScore(2, 4)
                                        + 2.0 * expectedScore(2, 5) + 2.0 * expectedScore(2, 6);
                                double dSum3 = expectedScore(3, 3) + dSum2 + 2.0 * expectedScore(3, 4) + 2.0 * expectedScore(3, 5)
                                        + 2.0 * expectedScore(3, 6);
                                double dSum4 = expectedScore(4, 4) + dSum3 + 2.0 * expectedScore(4, 5) + 2.0 * expectedScore(4, 6);
                                double dSum5 = expectedScore(5, 5) + dSum4 + 2.0 * expectedScore(5, 6);
                                // The 36 rolls are weighted by frequency: each double counts once
                                // and each pair of different dice twice, since 6 + 2 × 15 = 36.
                                // dSum1 to dSum5 accumulate the rolls row by row by the lower die.
                                // Dividing by 36 therefore gives the average, over all rolls, of
                                // the opponent's best reply.
                                double dRateAll = (expectedScore(6, 6) + dSum5) / 36.0;
                                if (dRateAll > dRate) {
                                    dRate = dRateAll;
                                    inside = candidate;
                                }
                            }
                            board.undoOwnMoves(candidate, bmove);
                        }
                    }
                    break;
            }
        }
        if (null != inside && inside.length > 0) {
            //记录我方落子前的位置
            int[] olds = new int[inside.length / 2];
            int[] news = new int[olds.length];
            int[] elses = new int[olds.length];
            for (int i = 0; i < inside.length / 2; i++) {
                // ownTurn is reset to true before each step. The isRace test sees the board after
                // the steps already played, so once contact is broken, the rest of the turn is
                // re-chosen below with race scoring and the method returns.
                board.ownTurn = true;
                if (board.isRace()) {
                    // 取出已记录的同类步骤
                    int[] playedSteps;
                    if (bestMoves.isEmpty()) {
                        playedSteps = new int[0];
                    } else {
                        // playedSteps gathers the from/landing pairs of every bestMoves record
                        // whose kind equals the kind of its first record, including records
                        // appended earlier in this loop. With bestMoves empty, nothing is removed
                        // and any plan in lste may be chosen.
                        int ie = 0;
                        for (int[] step : bestMoves) {
                            if (step[0] == bestMoves.get(0)[0]) {
                                ie++;
                            }
                        }
                        playedSteps = new int[ie * 2];
                        int m = 0;
                        for (int[] step : bestMoves) {
                            if (step[0] == bestMoves.get(0)[0]) {
                                playedSteps[m * 2] = step[1];
                                playedSteps[m * 2 + 1] = step[2];
                                m++;
                            }
                        }
                    }
                    // 去掉已记录的步骤，得到剩余的可行走法
                    List<int[]> remainingPlans = new ArrayList<>();
                    // Plans that do not contain all played steps are dropped, and plans that those
                    // steps use up completely are skipped as empty.
                    for (int[] others : lste) {
                        int[] rest = board.removeMatched(playedSteps, others);
                        if (null != rest && rest.length > 0) {
                            remainingPlans.add(rest);
                        }
                    }
                    Map<Integer, Double> mapRate = new HashMap<>();
                    for (int k = 0; k < remainingPlans.size(); k++) {
                        // 模拟我方落子
                        boolean[] bmove = board.playOwnMoves(remainingPlans.get(k));
                        double dRateAll = network.evaluate(board);
                        for (int j = 1; j <= 6; j++) {
                            if (board.ownCounts[j] > 0) {
                                dRateAll -= board.ownCounts[j] * 5;
                            }
                        }
                        for (int j = 7; j <= 18; j++) {
                            if (board.ownCounts[j] > 0) {
                                dRateAll -= (6 + j - 6) * board.ownCounts[j] * 100;
                            }
                        }

                        for (int j = 19; j <= 23; j++) {
                            if (board.ownCounts[j] > 0) {
                                dRateAll -= (6 + j - 18) * board.ownCounts[j] * 10000;
                            }
                        }
                        mapRate.put(Integer.valueOf(k), dRateAll);
                        board.undoOwnMoves(remainingPlans.get(k), bmove);
                    }

                    List<Map.Entry<Integer, Double>> hhlist
                            = sortEntriesByValue(mapRate, false);
                    // Plays the best remaining plan step by step and records each step as kind 1.
                    // Hit flags returned by playOwnStep are not recorded on this path.
                    int[] chosen = remainingPlans.get(hhlist.get(0).getKey());
                    for (int j = 0; j < chosen.length / 2; j++) {
                        bestMoves.add(new int[]{1, chosen[j * 2], chosen[j * 2 + 1]});
                        board.playOwnStep(chosen[j * 2], chosen[j * 2 + 1]);
                    }
                    board.ownTurn = false;
                    return;
                }
                olds[i] = inside[i * 2];
                news[i] = inside[i * 2 + 1];
                bestMoves.add(new int[]{1, olds[i], news[i]});
                // A hit sends the opponent checker to its index 25. It is recorded as [2, 25 -
                // landing, 25], using the point in opponent coordinates. Example: landing on own 5
                // records [2, 20, 25].
                if (board.playOwnStep(olds[i], news[i])) {
                    elses[i] = 25 - news[i];
                    bestMoves.add(new int[]{2, elses[i], 25});
                }
            }
        }
        board.ownTurn = false;
    }

    /**
     * Plays the given own from/landing pairs on the shared board and appends a kind 1 record per
     * step plus a kind 2 record per hit, in the same format chooseMove uses. Returns the number of
     * records appended: two steps with one hit give 3. The turn flag is left as it was.
     */
    public int addSingleMoves(List<int[]> bestMoves,int[] inside) {
        int steps = 0;
        if (null != inside && inside.length > 0) {
            //记录落子前的位置
            int[] olds = new int[inside.length / 2];
            int[] news = new int[olds.length];
            int[] elses = new int[olds.length];
            for (int i = 0; i < inside.length / 2; i++) {
                olds[i] = inside[i * 2];
                news[i] = inside[i * 2 + 1];
                steps++;
                bestMoves.add(new int[]{1, olds[i], news[i]});
                if (board.playOwnStep(olds[i], news[i])) {
                    steps++;
                    elses[i] = 25 - news[i];
                    bestMoves.add(new int[]{2, elses[i], 25});
                }
            }
        }
        return steps;
    }

    /**
     * Opponent counterpart of addSingleMoves: it sets ownTurn true, plays each pair through
     * playOpponentStepFlag, records each step as kind 2 and records each own checker hit as [1, 25
     * - landing, 25]. The turn flag is set even when inside is null or empty.
     */
    public int addDoubleMoves(List<int[]> bestMoves,int[] inside) {
        int steps = 0;
        board.ownTurn = true;
        if (null != inside && inside.length > 0) {
            //记录落子前的位置
            int[] olds = new int[inside.length / 2];
            int[] news = new int[olds.length];
            int[] elses = new int[olds.length];
            for (int i = 0; i < inside.length / 2; i++) {
                olds[i] = inside[i * 2];
                news[i] = inside[i * 2 + 1];
                steps++;
                bestMoves.add(new int[]{2, olds[i], news[i]});
                if (board.playOpponentStepFlag(olds[i], news[i])) {
                    steps++;
                    elses[i] = 25 - news[i];
                    bestMoves.add(new int[]{1, elses[i], 25});
                }
            }
        }
        return steps;
    }

    /**
     * Scores an opponent roll as the lowest evaluation over all of its plans, the reply that is
     * worst for the own side. Each plan is played and undone on the shared board. It expects
     * ownTurn to be false, since playing opponent moves sets it true and undoing sets it false.
     * When the opponent cannot move, the turn just passes and that position is evaluated.
     */
    public double expectedScore(int die1, int die2) {
        double dRate = Double.MAX_VALUE;
        List<int[]> moves = board.getPairMoves(die1,die2);
        if (moves.isEmpty()) {
            board.playOpponentMoves(null);
            dRate = network.evaluate(board);
            board.undoOpponentMoves(null, null);
        } else {
            for(int k=0;k<moves.size();k++) {
                // 模拟对方落子
                boolean[] index = board.playOpponentMoves(moves.get(k));
                //评价
                double dSplit = network.evaluate(board);
                if(dSplit < dRate)
                    dRate = dSplit;
                // 还原对方落子
                board.undoOpponentMoves(moves.get(k),index);
            }
        }
        return dRate;
    }


    /**
     * Estimates the own side's chance of bearing off first by playing 6500 random games from
     * copies of the board. Each side uses a fixed heuristic that moves its highest checker and
     * updates only its own counts, so hits and blocked points never occur in these games. The
     * first mover follows the board's ownTurn, and this.board is not changed.
     */
    public double simulateWinRate(){
        Random random = new Random();
        int nWin = 0;
        int nCount = 6500;
        for (int i = 0; i < nCount; ++i) {
            Board board = new Board(this.board);
            while (!board.isGameOver()) {
                int d1 = random.nextInt(6) + 1, d2 = random.nextInt(6) + 1;
                // Sorting so that d1 >= d2 makes the heuristic below play the larger die first.
                if(d2 > d1) {
                    int temp = d1;
                    d1 = d2;
                    d2 = temp;
                }

                if (board.ownTurn) {
                    if(d1 == d2) {
                        int inside = 0;
                        for (int e = 0; e < 4; ++e) {
                            if(board.ownCounts[0] != 15) {
                                //找到最高的棋子
                                inside = board.highestOwnDie();
                                // A highest checker above 6 moves down by the die and lands at 1
                                // or higher, since a die is at most 6. Otherwise all checkers are
                                // home: a checker sitting exactly on the die's point is borne off,
                                // or else the highest checker moves down or off.
                                if(inside > 6) {
                                    //高档次走
                                    board.ownCounts[inside]--;
                                    board.ownCounts[inside - d1]++;
                                } else {
                                    //检查有没空位
                                    if(board.ownCounts[d1] > 0) {
                                        board.ownCounts[d1]--;
                                        //下降走回家
                                        board.ownCounts[0]++;
                                    } else {
                                        //下降走回家
                                        board.ownCounts[inside]--;
                                        if(inside > d1)
                                            board.ownCounts[inside - d1]++;
                                        else
                                            board.ownCounts[0]++;
                                    }
                                }
                            }
                        }
                    } else {
                        int inside = 0;
                        //找到最高的棋子
                        {
                            inside = board.highestOwnDie();
                            if(inside > 6) {
                                //高档次走
                                board.ownCounts[inside]--;
                                board.ownCounts[inside - d1]++;
                            } else {
                                //检查有没空位
                                if(board.ownCounts[d1] > 0) {
                                    board.ownCounts[d1]--;
                                    //下降走回家
                                    board.ownCounts[0]++;
                                } else if(board.ownCounts[d2] > 0) {
                                    //下降走回家
                                    board.ownCounts[inside]--;
                                    if(inside > d1)
                                        board.ownCounts[inside - d1]++;
                                    else
                                        board.ownCounts[0]++;
                                } else if(board.ownCounts[d1 + d2] > 0) {
                                    // inside - d1 stays positive here: a checker sits on d1 + d2
                                    // and inside is the highest occupied point, so inside >= d1 +
                                    // d2 and therefore inside - d1 >= d2 > 0.
                                    board.ownCounts[inside]--;
                                    board.ownCounts[inside - d1]++;
                                } else {
                                    board.ownCounts[inside]--;
                                    if(inside > d1)
                                        board.ownCounts[inside - d1]++;
                                    else
                                        board.ownCounts[0]++;
                                }
                            }
                        }
                        // The smaller die d2 is played after the larger one, again on the current
                        // highest checker, unless the first die already bore off the last checker.
                        if(board.ownCounts[0] != 15) {
                            //找到最高的棋子
                            inside = board.highestOwnDie();
                            if(inside > 6) {
                                //高档次走
                                board.ownCounts[inside]--;
                                board.ownCounts[inside - d2]++;
                            } else {
                                //检查有没空位
                                if(board.ownCounts[d2] > 0) {
                                    board.ownCounts[d2]--;
                                    //下降走回家
                                    board.ownCounts[0]++;
                                } else {
                                    //下降走回家
                                    board.ownCounts[inside]--;
                                    if(inside > d2)
                                        board.ownCounts[inside - d2]++;
                                    else
                                        board.ownCounts[0]++;
                                }
                            }
                        }
                    }
                    board.ownTurn = false;
                } else {
                    // Opponent turn: the same heuristic, applied to opponentCounts.
                    if(d1 == d2) {
                        int inside = 0;
                        for (int e = 0; e < 4; ++e) {
                            if(board.opponentCounts[0] != 15) {
                                //找到最高的棋子
                                inside = board.highestOpponentDie();
                                if(inside > 6) {
                                    //高档次走
                                    board.opponentCounts[inside]--;
                                    board.opponentCounts[inside - d1]++;
                                } else {
                                    //检查有没空位
                                    if(board.opponentCounts[d1] > 0) {
                                        board.opponentCounts[d1]--;
                                        //下降走回家
                                        board.opponentCounts[0]++;
                                    } else {
                                        //下降走回家
                                        board.opponentCounts[inside]--;
                                        if(inside > d1)
                                            board.opponentCounts[inside - d1]++;
                                        else
                                            board.opponentCounts[0]++;
                                    }
                                }
                            }
                        }
                    } else {
                        int inside = 0;
                        //找到最高的棋子
                        {
                            inside = board.highestOpponentDie();
                            if(inside > 6) {
                                //高档次走
                                board.opponentCounts[inside]--;
                                board.opponentCounts[inside - d1]++;
                            } else {
                                //检查有没空位
                                if(board.opponentCounts[d1] > 0) {
                                    board.opponentCounts[d1]--;
                                    //下降走回家
                                    board.opponentCounts[0]++;
                                } else if(board.opponentCounts[d2] > 0) {
                                    //下降走回家
                                    board.opponentCounts[inside]--;
                                    if(inside > d1)
                                        board.opponentCounts[inside - d1]++;
                                    else
                                        board.opponentCounts[0]++;
                                } else if(board.opponentCounts[d1 + d2] > 0) {
                                    board.opponentCounts[inside]--;
                                    board.opponentCounts[inside - d1]++;
                                } else {
                                    board.opponentCounts[inside]--;
                                    if(inside > d1)
                                        board.opponentCounts[inside - d1]++;
                                    else
                                        board.opponentCounts[0]++;
                                }
                            }
                        }
                        if(board.opponentCounts[0] != 15) {
                            //找到最高的棋子
                            inside = board.highestOpponentDie();
                            if(inside > 6) {
                                //高档次走
                                board.opponentCounts[inside]--;
                                board.opponentCounts[inside - d2]++;
                            } else {
                                //检查有没空位
                                if(board.opponentCounts[d2] > 0) {
                                    board.opponentCounts[d2]--;
                                    //下降走回家
                                    board.opponentCounts[0]++;
                                } else {
                                    //下降走回家
                                    board.opponentCounts[inside]--;
                                    if(inside > d2)
                                        board.opponentCounts[inside - d2]++;
                                    else
                                        board.opponentCounts[0]++;
                                }
                            }
                        }
                    }
                    board.ownTurn = true;
                }

            }
            //判胜负
            if(board.ownCounts[0] == 15)
                ++nWin;
        }

        // Fraction of the 6500 games in which the own side bore off all 15 checkers.
        return nWin / (double)nCount;
    }

    // 撤销已走的步骤后，模拟双方走到终局，估计本局结果，最后恢复棋盘
    public int estimateOutcome(List<int[]> moves,int[] opponentDice)
    {
        // 撤销已走的步骤
        for (int i = moves.size() - 1; i >= 0; i--) {
            // Each record is [kind, from, to]. Kind 2 moves opponent counts and any other kind
            // moves own counts, so one undo from to to covers steps and hits alike; a hit record
            // moves the checker back from 25 to its point. A clamped bear-off landing of 0 comes
            // back from index 0.
            if (moves.get(i)[0] == 2) {
                this.board.opponentCounts[moves.get(i)[1]]++;
                this.board.opponentCounts[moves.get(i)[2]]--;
            } else {
                this.board.ownCounts[moves.get(i)[1]]++;
                this.board.ownCounts[moves.get(i)[2]]--;
            }
        }
        int iWinCond = 0;
        // The reverted position is judged with the opponent to move.
        this.board.ownTurn = false;
        if (!this.board.isRace()) {
            double dRate = this.network.evaluate(this.board);
            // Outside a race, the result is 1 unless no opponent checker is borne off. In that
            // case the network score against the two thresholds picks 3 or 2, and a lower score
            // still gives 1.
            if (this.board.opponentCounts[0] == 0 && dRate > 1.3) {
                iWinCond = 3;
            } else if (this.board.opponentCounts[0] == 0 && dRate > 0.8) {
                iWinCond = 2;
            } else {
                iWinCond = 1;
            }
        } else {
            // Race playout on a copy, with the opponent moving first. The own side always moves
            // its rearmost checker 6 pips, four times a turn. The opponent first plays the roll in
            // opponentDice, then 2 and 1 every turn. The result is 1, 2 or 3 based on the
            // opponent's state when the own side finishes, and 1 if the opponent finishes first.
            Board d = new Board(this.board);
            iWinCond = 1;
            boolean diceUsed = false;
            while (!d.isGameOver()) {
                if (d.ownTurn) {
                    int inside1 = 0;
                    for (int i = 0; i < 4; i++) {
                        if (d.isGameOver()) {
                            break;
                        }
                        inside1 = d.highestOwnDie();
                        d.ownCounts[inside1]--;
                        if(inside1 > 6) {
                            d.ownCounts[inside1 - 6]++;
                        } else {
                            d.ownCounts[0]++;
                        }
                    }
                    if (d.isGameOver()) {
                        if (d.opponentCounts[0] > 0) {
                            iWinCond = 1;
                        } else if (d.highestOpponentDie() > 18) {
                            iWinCond = 3;
                        } else {
                            iWinCond = 2;
                        }
                    }
                    d.ownTurn = false;
                    continue;
                }
                // 对手落子环节
                if (null != opponentDice && !diceUsed) {
                    // 对手第一次按给定骰子选择最有利的走法
                    List<int[]> lste = d.getPairMoves(opponentDice[0], opponentDice[1]);
                    // The opponent picks the plan with the lowest adjusted score. The positive
                    // penalties for its checkers outside home make such plans less attractive.
                    // opponentDice[0] and opponentDice[1] are used as the opponent's dice.
                    if (!lste.isEmpty()) {
                        Map<Integer, Double> mapRate = new HashMap<>();
                        for (int k = 0; k < lste.size(); k++) {
                            // 模拟敌方落子
                            boolean[] plies = d.playOpponentMoves(lste.get(k));
                            //评价
                            double dRateAll = this.network.evaluate(d);
                            for (int i = 1; i <= 6; i++) {
                                if (d.opponentCounts[i] > 0) {
                                    dRateAll += d.opponentCounts[i] * 5;
                                }
                            }
                            for (int i = 7; i <= 18; i++) {
                                if (d.opponentCounts[i] > 0) {
                                    dRateAll += (6 + i - 6) * d.opponentCounts[i] * 100;
                                }
                            }
                            for (int i = 19; i <= 23; i++) {
                                if (d.opponentCounts[i] > 0) {
                                    dRateAll += (6 + i - 18) * d.opponentCounts[i] * 10000;
                                }
                            }
                            mapRate.put(Integer.valueOf(k), dRateAll);
                            d.undoOpponentMoves(lste.get(k), plies);
                        }

                        List<Map.Entry<Integer, Double>> hhlist
                                = sortEntriesByValue(mapRate, true);
                        // The ascending sort puts the lowest adjusted score first. That plan is
                        // played on the copy without keeping its hit flags, since nothing on the
                        // copy is undone.
                        d.playOpponentMoves(lste.get(hhlist.get(0).getKey()));
                    }
                    // The given roll is used only once; an empty plan list also uses it up, so
                    // later turns fall back to the fixed 2 and 1.
                    diceUsed = true;
                } else {
                    // 对手按 2 点和 1 点简单走子
                    int inside = d.highestOpponentDie();
                    if (inside <= 6) {
                        // Plays the 2. With all checkers home, it bears off from 2 if occupied,
                        // else from 1 when 1 is the highest, else moves the highest down 2; that
                        // last move lands at 1 or more, because inside is at least 3 there.
                        // Outside home, a checker on 8 moves to 6 first.
                        if (d.opponentCounts[2] > 0) {
                            d.opponentCounts[2]--;
                            d.opponentCounts[0]++;
                        } else if(inside == 1) {
                            d.opponentCounts[1]--;
                            d.opponentCounts[0]++;
                        } else {
                            d.opponentCounts[inside]--;
                            d.opponentCounts[inside - 2]++;
                        }
                    } else {
                        if (d.opponentCounts[8] > 0) {
                            d.opponentCounts[8]--;
                            d.opponentCounts[6]++;
                        } else {
                            d.opponentCounts[inside]--;
                            d.opponentCounts[inside - 2]++;
                        }
                    }

                    if (!d.isGameOver()) {
                        inside = d.highestOpponentDie();
                        if (inside <= 6) {
                            // Plays the 1 the same way: bear off from 1 if occupied, else move the
                            // highest checker down 1. Outside home, a checker on 7 moves to 6
                            // first.
                            if (d.opponentCounts[1] > 0) {
                                d.opponentCounts[1]--;
                                d.opponentCounts[0]++;
                            } else {
                                d.opponentCounts[inside]--;
                                d.opponentCounts[inside - 1]++;
                            }
                        } else {
                            if (d.opponentCounts[7] > 0) {
                                d.opponentCounts[7]--;
                                d.opponentCounts[6]++;
                            } else {
                                d.opponentCounts[inside]--;
                                d.opponentCounts[inside - 1]++;
                            }
                        }
                    }
                }

                // Reaching this point with the game over means the opponent finished first, which
                // is reported as 1.
                if (d.isGameOver()) {
                    iWinCond = 1;
                }
                d.ownTurn = true;
            }
        }
        // 恢复已走的步骤
        for (int i = moves.size() - 1; i >= 0; i--) {
            // Re-applies the records reverted above. Each record only adds to and subtracts from
            // counts, so the order does not change the result, and this.board ends as it started.
            if (moves.get(i)[0] == 2) {
                this.board.opponentCounts[moves.get(i)[1]]--;
                this.board.opponentCounts[moves.get(i)[2]]++;
            } else {
                this.board.ownCounts[moves.get(i)[1]]--;
                this.board.ownCounts[moves.get(i)[2]]++;
            }
        }

        return iWinCond;
    }

    /**
     * Grades a race from the opponent's side with the same scripted playout as estimateOutcome,
     * but with no given roll, starting on a copy with the side named by ownTurn. It returns -1
     * outside a race or when the own side finishes first. If the opponent finishes first, it
     * returns 1, 2 or 3 according to the own side's state.
     */
    public int gameOutcome()
    {
        int iWinCond = -1;
        if (!this.board.isRace()) {
            iWinCond = -1;
        } else {
            Board d = new Board(this.board);
            while (!d.isGameOver()) {
                if (d.ownTurn) {
                    int inside = 0;
                    for (int i = 0; i < 4; i++) {
                        if (d.isGameOver()) {
                            break;
                        }
                        inside = d.highestOwnDie();
                        d.ownCounts[inside]--;
                        if(inside > 6) {
                            d.ownCounts[inside - 6]++;
                        } else {
                            d.ownCounts[0]++;
                        }
                    }
                    if (d.isGameOver()) {
                        iWinCond = -1;
                        break;
                    }
                    d.ownTurn = false;
                } else {// 对手落子环节
                    int inside = 0;
                    inside = d.highestOpponentDie();
                    if (inside <= 6) {
                        if (d.opponentCounts[2] > 0) {
                            d.opponentCounts[2]--;
                            d.opponentCounts[0]++;
                        } else if(inside == 1) {
                            d.opponentCounts[1]--;
                            d.opponentCounts[0]++;
                        } else {
                            d.opponentCounts[inside]--;
                            d.opponentCounts[inside - 2]++;
                        }
                    } else {
                        if (d.opponentCounts[8] > 0) {
                            d.opponentCounts[8]--;
                            d.opponentCounts[6]++;
                        } else {
                            d.opponentCounts[inside]--;
                            d.opponentCounts[inside - 2]++;
                        }
                    }
                    if (!d.isGameOver()) {

                        inside = d.highestOpponentDie();
                        if (inside <= 6) {
                            if (d.opponentCounts[1] > 0) {
                                d.opponentCounts[1]--;
                                d.opponentCounts[0]++;
                            } else {
                                d.opponentCounts[inside]--;
                                d.opponentCounts[inside - 1]++;
                            }
                        } else {
                            if (d.opponentCounts[7] > 0) {
                                d.opponentCounts[7]--;
                                d.opponentCounts[6]++;
                            } else {
                                d.opponentCounts[inside]--;
                                d.opponentCounts[inside - 1]++;
                            }
                        }
                    }

                    if (d.isGameOver()) {
                        // Example: the opponent finishes while the own side has no checker off and
                        // one still on 20. highestOwnDie is 20 > 18, so the result is 3.
                        if (d.ownCounts[0] > 0) {
                            iWinCond = 1;
                        } else if (d.highestOwnDie() > 18) {
                            iWinCond = 3;
                        } else {
                            iWinCond = 2;
                        }
                        break;
                    }
                    d.ownTurn = true;
                }

            }
        }

        return iWinCond;
    }
    /**
     * Feed-forward network with one hidden layer and four outputs. It keeps two weight sets, one
     * for positions in contact and one for races, and evaluate chooses between them with
     * Board.isRace.
     */
    public class NeuralNet {
        public double[][] firstWeights;        // 输入层到隐藏层的权重
        public double[][] firstOutputWeights;  // 隐藏层到输出层的权重
        public double[][] secondWeights;       // 另一套权重，双方脱离接触时使用
        public double[][] secondOutputWeights;
        public NeuralNet() {
            firstWeights = new double[80][198];
            firstOutputWeights = new double[4][80];
            secondWeights = new double[80][198];
            secondOutputWeights = new double[4][80];

            // Array assignment copies references, so these fields share the CoefficientTables
            // arrays, and writing through them changes the tables seen by every NeuralNet.
            firstWeights = CoefficientTables.secondaryBlocksCoeffs;
            firstOutputWeights = CoefficientTables.biasTableCoeffs;
            secondWeights = CoefficientTables.primaryBlocksCoeffs;
            secondOutputWeights = CoefficientTables.weightTableCoeffs;
        }

        /**
         * Builds 198 inputs, 99 per side: the borne-off count divided by 15, four units for each
         * point 1 to 24, the bar count divided by 2, and a turn flag. The point units are
         * cumulative thresholds: the first three are set for at least 1, 2 and 3 checkers, and the
         * fourth holds the count above 3. Own units fill indexes 0 to 98 and opponent units fill
         * 99 to 197.
         */
        public double[] encodeState(int[] ownCounts, int[] opponentCounts, boolean isOwnTurn) {
            double[] hot = new double[198];
            // 我方编码状态
            hot[0] = ownCounts[0]/15.0;
            for (int i = 1; i <= 24; ++i) {
                switch (ownCounts[i]) {
                    case 0:
                        break;
                    case 1:
                        hot[i * 4 - 3] = 1;
                        break;
                    case 2:
                        hot[i * 4 - 2] = 1;
                        hot[i * 4 - 3] = 1;
                        break;
                    case 3:
                        hot[i * 4 - 1] = 1;
                        hot[i * 4 - 2] = 1;
                        hot[i * 4 - 3] = 1;
                        break;
                    default:
                        // Example: five own checkers on point 6 set hot[21], hot[22] and hot[23]
                        // to 1 and hot[24] to 2.
                        hot[i * 4 - 0] = ownCounts[i]-3;
                        hot[i * 4 - 1] = 1;
                        hot[i * 4 - 2] = 1;
                        hot[i * 4 - 3] = 1;
                        break;
                }
            }
            hot[97] = ownCounts[25]/2.0;
            hot[98] = isOwnTurn ? 1 : 0;

            // 敌方编码状态
            hot[99] = opponentCounts[0]/15.0;
            // The opponent block repeats the own layout shifted by 99, so point i uses hot[4i +
            // 96] through hot[4i + 99].
            for (int i = 1; i <= 24; ++i) {
                switch (opponentCounts[i]) {
                    case 0:
                        break;
                    case 1:
                        hot[i * 4 - 3 + 99] = 1;
                        break;
                    case 2:
                        hot[i * 4 - 2 + 99] = 1;
                        hot[i * 4 - 3 + 99] = 1;
                        break;
                    case 3:
                        hot[i * 4 - 1 + 99] = 1;
                        hot[i * 4 - 2 + 99] = 1;
                        hot[i * 4 - 3 + 99] = 1;
                        break;
                    default:
                        hot[i * 4 - 0 + 99] = opponentCounts[i]-3;
                        hot[i * 4 - 1 + 99] = 1;
                        hot[i * 4 - 2 + 99] = 1;
                        hot[i * 4 - 3 + 99] = 1;
                        break;
                }
            }
            hot[196] = opponentCounts[25]/2.0;
            // The two turn flags are complements, so exactly one of hot[98] and hot[197] is 1.
            hot[197] = isOwnTurn ? 0 : 1;
            return hot;
        }

        /**
         * Scores the board for the own side. A finished game returns terminalScore directly.
         * Otherwise the encoded inputs pass through the contact or race weight set, each layer
         * being a matrix-vector product followed by the logistic function.
         */
        public double evaluate(Board board) {
        if (board.isGameOver())
        {
            return board.terminalScore();
        }
        double[] layer = new double[99];

            if (!board.isRace()) {
                double []outputs = new double[4];
                layer = encodeState(board.ownCounts, board.opponentCounts, board.ownTurn);
                layer = sigmoid(matrixVector(firstWeights, layer));
                outputs = sigmoid(matrixVector(firstOutputWeights, layer));
                // Each output lies in (0, 1), so o0 + 2·o1 - o2 - 2·o3 lies strictly between -3
                // and 3, the same span as the results of terminalScore.
                return outputs[0] + outputs[1] * 2 - outputs[2] - outputs[3] * 2;
            } else {
                double[]outputs = new double[4];
                layer = encodeState(board.ownCounts, board.opponentCounts, board.ownTurn);
                layer = sigmoid(matrixVector(secondWeights, layer));
                outputs = sigmoid(matrixVector(secondOutputWeights, layer));
                return outputs[0] + outputs[1] * 2 - outputs[2] - outputs[3] * 2;
            }

    }

    /**
     * Applies 1 / (1 + e^-x) to each entry and writes the results into a new array. Large negative
     * inputs give values near 0 instead of failing, because Math.exp overflows to infinity and 1
     * divided by infinity is 0.
     */
    public final double[] sigmoid(double[]matrix) {
        double[] tempdoub = new double[matrix.length];
        for (int i = 0; i < tempdoub.length; i++) {
            tempdoub[i] = (double) (1 / (1 + Math.exp(0 - matrix[i])));
        }
        return tempdoub;
    }
    /**
     * Multiplies matrix by vector, taking the column count from the first row, so matrix needs at
     * least one row and vector needs at least that many entries. Each row's sum accumulates into a
     * fresh zero-filled array.
     */
    public final double[] matrixVector(double[][] matrix,double[] vector) {
        int iLength = matrix.length;
        int jLength = matrix[0].length;
        double[] tempdoubs = new double[iLength];
        for (int i = 0; i < iLength; i++) {
            for (int j = 0; j < jLength; j++) {
                tempdoubs[i] += matrix[i][j] * vector[j];
            }
        }
        return tempdoubs;
    }
}
}
