/*
 * Rebuilds the whole drawn board on the GL thread from two checker-count arrays with 26 entries
 * each, and resets the renderer's dice, animation and button state in the same pass.
 * GameHost.resetBoard queues a BoardReset through the surface view. If the renderer is not ready
 * or not idle, run posts a BoardResetRetry to the main-looper handler 20 ms later. That retry
 * calls resetBoard again, which queues a fresh BoardReset back on the GL thread. The cycle repeats
 * until one run finds the renderer idle, so the rebuild and all the resets always happen together.
 */
package app.zalnovio.ai;

import java.util.ArrayList;
import java.util.List;

import app.coeffs.BoardLayout;
import app.graphics.Checker;
import app.graphics.GlColors;

public class BoardReset implements Runnable {
        public final GameHost host;
        /**
         * run reads exactly 26 entries from player and from opponent, one checker count per index
         * 0 to 25, so shorter arrays throw. names and dice are passed whole to updateScoreboard.
         */
        public final int[] player;
        public final int[] opponent;
        public final String[] names;
        public final int[] dice;
        /**
         * Becomes renderer.interactive once the rebuild succeeds.
         */
        public final boolean playerTurn;
        /**
         * value1 and value2 are passed unchanged to placeChecker(value1, value2, false) near the
         * end of a successful run.
         */
        public final int value1;
        public final int value2;

        public BoardReset(GameHost host, int[] player, int[] opponent, String[] names, int[] dice,
                            boolean playerTurn, int value1, int value2) {
            this.host = host;
            this.player = player;
            this.opponent = opponent;
            this.names = names;
            this.dice = dice;
            this.playerTurn = playerTurn;
            this.value1 = value1;
            this.value2 = value2;
        }

        public void run() {
            // Nothing is touched unless both checks pass. Otherwise the whole job is deferred
            // through the else branch, so the board is never half rebuilt.
            if (host.renderer.ready && host.renderer.isIdle()) {

                // The four shared checker textures are skipped because the rebuild below assigns
                // them again. Null textures are skipped too. Every other texture in the old lists,
                // such as the count labels made by makeCountLabel, goes to releaseTexture before
                // the lists are dropped.
                for (List<HostBoardRenderer.Sprite> list : host.renderer.pointsFirst) {
                    for (HostBoardRenderer.Sprite sprite : list) {
                        Checker checker = sprite.texture;
                        if (checker != null && checker != host.renderer.whitePieceTex && checker != host.renderer.whitePiece2Tex &&
                                checker != host.renderer.blackPieceTex && checker != host.renderer.blackPiece2Tex) {
                            host.renderer.releaseTexture(checker);
                        }
                    }
                }

                // Same release pass over the opponent's old sprite lists.
                for (List<HostBoardRenderer.Sprite> list : host.renderer.pointsSecond) {
                    for (HostBoardRenderer.Sprite sprite : list) {
                        Checker checker = sprite.texture;
                        if (checker != null && checker != host.renderer.whitePieceTex && checker != host.renderer.whitePiece2Tex &&
                                checker != host.renderer.blackPieceTex && checker != host.renderer.blackPiece2Tex) {
                            host.renderer.releaseTexture(checker);
                        }
                    }
                }

                // The lists are cleared only after both release passes, because those passes read
                // the old sprites.
                host.renderer.pointsFirst.clear();
                host.renderer.pointsSecond.clear();
                // localPlayer 1 gives the player the first checker set; any other value gives it
                // the second.
                Checker topMaterial = host.renderer.localPlayer == 1 ? host.renderer.whitePieceTex : host.renderer.blackPieceTex;
                Checker topStack = host.renderer.localPlayer == 1 ? host.renderer.whitePiece2Tex : host.renderer.blackPiece2Tex;
                Checker bottomMaterial = host.renderer.localPlayer == 1 ? host.renderer.blackPieceTex : host.renderer.whitePieceTex;
                Checker bottomStack = host.renderer.localPlayer == 1 ? host.renderer.blackPiece2Tex : host.renderer.whitePiece2Tex;

                // the bar (25) shows at most 4 checkers, other points 6; further checkers merge into a numbered stack
                for (int point = 0; point < 26; point++) {
                    // One list per point, appended in point order, so pointsFirst.get(p) belongs
                    // to point p.
                    ArrayList<HostBoardRenderer.Sprite> list = new ArrayList<>();

                    for (int count = 1; count <= player[point]; count++) {
                        // The position is taken for the next free slot (list.size() + 1), not for
                        // the checker count. Once a stack is capped, further checkers no longer
                        // advance it, and the position computed for them goes unused.
                        float[] position = BoardLayout.checkerPosition(host.renderer.playerSide,
                                host.renderer.aspect, true, point, list.size() + 1);
                        // Point 0 has no cap: every checker there gets its own sprite with the
                        // stack texture and never a count label.
                        if (point == 0) {
                            list.add(new HostBoardRenderer.Sprite(topStack, position, new float[]{1.0F, 1.0F, 1.0F, 1.0F}));
                        } else if (point == 25 && count == 4 || point != 25 && count == 6) {
                            HostBoardRenderer.Sprite sprite = new HostBoardRenderer.Sprite(host.renderer.makeCountLabel(topMaterial, count),
                                    position, new float[]{1.0F, 1.0F, 1.0F, 1.0F});
                            sprite.stackIndex = count;
                            list.add(sprite);
                        } else if (point == 25 && count > 4 || point != 25 && count > 6) {
                            host.renderer.releaseTexture(list.get(list.size() - 1).texture);
                            list.get(list.size() - 1).texture = host.renderer.makeCountLabel(topMaterial, count);
                            list.get(list.size() - 1).stackIndex = count;
                        } else {
                            list.add(new HostBoardRenderer.Sprite(topMaterial, position, new float[]{1.0F, 1.0F, 1.0F, 1.0F}));
                        }
                    }

                    host.renderer.pointsFirst.add(list);
                }

                // Mirror of the loop above for the opponent, using the bottom textures and false
                // as the side flag for checkerPosition.
                for (int point = 0; point < 26; point++) {
                    ArrayList<HostBoardRenderer.Sprite> list = new ArrayList<>();

                    for (int count = 1; count <= opponent[point]; count++) {
                        float[] position = BoardLayout.checkerPosition(host.renderer.playerSide,
                                host.renderer.aspect, false, point, list.size() + 1);
                        if (point == 0) {
                            list.add(new HostBoardRenderer.Sprite(bottomStack, position, new float[]{1.0F, 1.0F, 1.0F, 1.0F}));
                        } else if (point == 25 && count == 4 || point != 25 && count == 6) {
                            HostBoardRenderer.Sprite sprite = new HostBoardRenderer.Sprite(host.renderer.makeCountLabel(bottomMaterial, count),
                                    position, new float[]{1.0F, 1.0F, 1.0F, 1.0F});
                            sprite.stackIndex = count;
                            list.add(sprite);
                        } else if (point == 25 && count > 4 || point != 25 && count > 6) {
                            host.renderer.releaseTexture(list.get(list.size() - 1).texture);
                            list.get(list.size() - 1).texture = host.renderer.makeCountLabel(bottomMaterial, count);
                            list.get(list.size() - 1).stackIndex = count;
                        } else {
                            list.add(new HostBoardRenderer.Sprite(bottomMaterial, position, new float[]{1.0F, 1.0F, 1.0F, 1.0F}));
                        }
                    }

                    host.renderer.pointsSecond.add(list);
                }

                // After the sprites are rebuilt, the scoreboard, pip labels and every dice
                // highlight and roll-animation flag are reset, so no animation from before the
                // reset carries over onto the new position.
                host.renderer.updateScoreboard(names, dice);
                host.renderer.updatePipLabels();
                host.renderer.highlightDice = false;
                host.renderer.highlightDice2 = false;
                host.renderer.player1Animating = false;
                host.renderer.player2Animating = false;
                host.renderer.rollAnimating = false;
                host.renderer.rollAnimating2 = false;
                if (host.renderer.die1Sprite != null) {
                    host.renderer.die1Sprite.visible = false;
                }

                if (host.renderer.die2Sprite != null) {
                    host.renderer.die2Sprite.visible = false;
                }

                // interactive is set before placeChecker and createDiceSprites run, and
                // session.canInteract is opened only at the very end, after roll mode and the
                // button colours are settled.
                host.renderer.interactive = playerTurn;
                host.renderer.placeChecker(value1, value2, false);
                host.renderer.createDiceSprites();
                host.renderer.setRollMode(false, false);
                host.renderer.undoSprite.color = GlColors.DISABLED;
                host.renderer.resignSprite.color = GlColors.WHITE;
                host.session.canInteract = true;
            } else {
                // Deferred path: the retry runs on the main looper 20 ms later and re-enters
                // through resetBoard, which clears the touch mode flags and copies the arrays
                // again before requeuing.
                this.host.handler.postDelayed(new BoardResetRetry(this), 20);
            }
        }
}
