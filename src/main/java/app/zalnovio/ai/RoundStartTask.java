/*
 * Sets up a new round on the GL thread after GameView.startRound queues it. It stores seat and
 * match length on GameView and the renderer, then places the highlight ring, buttons, dice anchors
 * and cube slots for the seat. Seat 1 uses the layout constants as they are; any other seat
 * mirrors them across x = 0. After that it creates the cube sprite at firstSlot, resets panels,
 * points and buttons, and opens the settings dialog. If the renderer is not ready, RoundStartRetry
 * calls startRound again after 20 ms.
 */
package app.zalnovio.ai;

import app.coeffs.BoardLayout;
import app.graphics.Checker;
import app.graphics.GlColors;
import lib.gl.GlUtil;

// ---------------------------------------------------------------------------
// RoundStartTask — initialises the renderer and match metadata for a new round:
// seat-dependent button and dice positions, score panels and board points.
// Retries every 20 ms until the renderer is ready.
// ---------------------------------------------------------------------------

public class RoundStartTask implements Runnable {
    public final GameView owner;
    public final int playerIndex;
    public final int length;
    public final boolean showUi;
    public final int playerSide;
    public final String[] names;
    public final boolean cubeEnabled;

    /**
     * Parameter order differs from GameView.startRound; RoundStartRetry maps the fields back to
     * startRound's order.
     */
    public RoundStartTask(GameView owner, int playerIndex, int length, boolean showUi, int playerSide, String[] names, boolean cubeEnabled) {
        this.owner = owner;
        this.playerIndex = playerIndex;
        this.length = length;
        this.showUi = showUi;
        this.playerSide = playerSide;
        this.names = names;
        this.cubeEnabled = cubeEnabled;
    }

    @Override
    public void run() {
        if (this.owner.renderer.surfaceReady && this.owner.renderer.isIdle())
        {
            GameView gameview = this.owner;
            int seat = this.playerIndex;
            // This seat is what TouchHandler passes to BoardLayout.findPoint for board taps.
            gameview.playerIndex = seat;
            gameview.matchLength = this.length;
            BoardRenderer boardrenderer = gameview.renderer;
            boardrenderer.matchLength = gameview.matchLength;
            boardrenderer.showUi = this.showUi;
            boardrenderer.playerSide = this.playerSide;
            boardrenderer.viewerSide = seat;
            float[] rect = new float[4];
            // Seat 1 scales POINT_RECT_0's x-edges by aspectRatio; other seats mirror it, so
            // x-range [a, b] becomes [-b, -a] and stays ordered. Example with edges 0.1 and 0.3
            // and aspect 1.5: seat 1 gives 0.15 to 0.45, otherwise -0.45 to -0.15.
            if (seat == 1)
            {
                rect[0] = BoardLayout.POINT_RECT_0[0] * boardrenderer.aspectRatio;
                rect[1] = BoardLayout.POINT_RECT_0[1];
                rect[2] = BoardLayout.POINT_RECT_0[2] * boardrenderer.aspectRatio;
                rect[3] = BoardLayout.POINT_RECT_0[3];
            } else
            {
                rect[0] = -BoardLayout.POINT_RECT_0[2] * boardrenderer.aspectRatio;
                rect[1] = BoardLayout.POINT_RECT_0[1];
                rect[2] = -BoardLayout.POINT_RECT_0[0] * boardrenderer.aspectRatio;
                rect[3] = BoardLayout.POINT_RECT_0[3];
            }
            boardrenderer.highlightRing = GlUtil.createRect(rect, GlColors.HINT);
            if (seat == 1) {
                // Example with unitSize 0.2: resign sits at (-0.1, 0.17), undo at (-0.1004, -0.17)
                // and shakeBase at (-0.2004, -0.27). The other seat differs only in the sign of
                // resign's x.
                boardrenderer.resignButton.position = (new float[] {
                        -boardrenderer.unitSize / 2.0F, boardrenderer.unitSize / 2.0F + 0.07F
                });
                boardrenderer.undoButton.position = (new float[] {
                        boardrenderer.resignButton.position[0] - boardrenderer.unitSize * 0.002F, -boardrenderer.resignButton.position[1]
                });

                boardrenderer.shakeBase = (new float[] {
                        boardrenderer.undoButton.position[0] - boardrenderer.unitSize / 2.0F,
                        boardrenderer.undoButton.position[1] - boardrenderer.unitSize / 2.0F
                });

                boardrenderer.waveOrigin = (new float[] {
                        boardrenderer.aspectRatio * 0.4F, 0.0F
                });
                // doubleButton shares the waveOrigin array itself, so changing an element of one
                // moves the other. boardOffset is a separate array with the same values.
                boardrenderer.doubleButton.position = boardrenderer.waveOrigin;
                boardrenderer.boardOffset = (new float[] {
                        boardrenderer.aspectRatio * 0.4F, 0.0F
                });
                boardrenderer.pointerPos = (new float[] {
                        boardrenderer.aspectRatio * -0.533333F, 0.0F
                });
                // Seat 1 puts the player's dice at BAR_ANCHOR and the opponent's at MIDDLE_ANCHOR.
                // The other seat swaps and negates the two, and swaps and negates DIE_OFFSETS and
                // BAR_OFFSETS between the two dice rows.
                for (int k = 0; k < 2; k++)
                {
                    boardrenderer.playerDicePos[k] = BoardLayout.BAR_ANCHOR[k] * boardrenderer.aspectRatio;
                    boardrenderer.opponentDicePos[k] = BoardLayout.MIDDLE_ANCHOR[k] * boardrenderer.aspectRatio;
                }

                for (int l = 0; l < 4; l++)
                {
                    boardrenderer.diceRowA[l] = BoardLayout.DIE_OFFSETS[l] * boardrenderer.aspectRatio;
                    boardrenderer.diceRowB[l] = BoardLayout.BAR_OFFSETS[l] * boardrenderer.aspectRatio;
                }

                // Slot x values are mirrored between seats: firstSlot at ±0.9 times aspect, and
                // secondSlot and thirdSlot swapping 0.4 and 0.53333 with signs flipped.
                boardrenderer.firstSlot = (new float[] {
                        0.9F * boardrenderer.aspectRatio, 0.0F
                });
                boardrenderer.secondSlot = (new float[] {
                        -0.53333F * boardrenderer.aspectRatio, 0.0F
                });
                boardrenderer.thirdSlot = (new float[] {
                        0.4F * boardrenderer.aspectRatio, 0.0F
                });
                // fourthSlot and cubeSlot sit half a buttonSize inside the bottom and top edges;
                // with buttonSize 0.2 that is y = -0.9 and 0.9. fourthSlot and firstSlot are the
                // two cube positions where TouchHandler accepts a cube tap.
                boardrenderer.fourthSlot = (new float[] {
                        boardrenderer.aspectRatio * -0.066667F, boardrenderer.buttonSize / 2.0F + -1.0F
                });
                boardrenderer.cubeSlot = (new float[] {
                        boardrenderer.aspectRatio * -0.066667F, 1.0F - boardrenderer.buttonSize / 2.0F
                });
            } else {
                boardrenderer.resignButton.position = (new float[] {
                        boardrenderer.unitSize / 2.0F, boardrenderer.unitSize / 2.0F + 0.07F
                });
                boardrenderer.undoButton.position = (new float[] {
                        boardrenderer.resignButton.position[0] - boardrenderer.unitSize * 0.002F, -boardrenderer.resignButton.position[1]
                });

                boardrenderer.shakeBase = (new float[] {
                        boardrenderer.undoButton.position[0] - boardrenderer.unitSize / 2.0F,
                        boardrenderer.undoButton.position[1] - boardrenderer.unitSize / 2.0F
                });

                boardrenderer.waveOrigin = (new float[] {
                        0.533333F * boardrenderer.aspectRatio, 0.0F
                });
                boardrenderer.doubleButton.position = boardrenderer.waveOrigin;
                boardrenderer.boardOffset = (new float[] {
                        0.533333F * boardrenderer.aspectRatio, 0.0F
                });
                boardrenderer.pointerPos = (new float[] {
                        boardrenderer.aspectRatio * -0.4F, 0.0F
                });
                for (int i1 = 0; i1 < 2; i1++)
                {
                    boardrenderer.playerDicePos[i1] = -BoardLayout.MIDDLE_ANCHOR[i1] * boardrenderer.aspectRatio;
                    boardrenderer.opponentDicePos[i1] = -BoardLayout.BAR_ANCHOR[i1] * boardrenderer.aspectRatio;
                }

                for (int j1 = 0; j1 < 4; j1++)
                {
                    boardrenderer.diceRowA[j1] = -BoardLayout.BAR_OFFSETS[j1] * boardrenderer.aspectRatio;
                    boardrenderer.diceRowB[j1] = -BoardLayout.DIE_OFFSETS[j1] * boardrenderer.aspectRatio;
                }

                boardrenderer.firstSlot = (new float[] {
                        -0.9F * boardrenderer.aspectRatio, 0.0F
                });
                boardrenderer.secondSlot = (new float[] {
                        -0.4F * boardrenderer.aspectRatio, 0.0F
                });
                boardrenderer.thirdSlot = (new float[] {
                        0.53333F * boardrenderer.aspectRatio, 0.0F
                });
                boardrenderer.fourthSlot = (new float[] {
                        boardrenderer.aspectRatio * 0.066667F, boardrenderer.buttonSize / 2.0F + -1.0F
                });
                boardrenderer.cubeSlot = (new float[] {
                        boardrenderer.aspectRatio * 0.066667F, 1.0F - boardrenderer.buttonSize / 2.0F
                });
            }
            // Score markers are set up with the new seat layout here and again once panels and
            // points are in place.
            boardrenderer.initScoreMarkers();
            Checker sprite = boardrenderer.doublingCubeTexture;
            // A copy of firstSlot, so moving the cube never moves the slot. The cube tap test
            // compares against this slot.
            float[] cubePosition = new float[2];
            cubePosition[0] = boardrenderer.firstSlot[0];
            cubePosition[1] = boardrenderer.firstSlot[1];
            // Starts at firstSlot, so the cube tap test in TouchHandler passes from the first
            // turn; the colour is opaque white.
            boardrenderer.dragSprite = new BoardRenderer.BoardPiece(sprite, cubePosition, new float[] {
                    1.0F, 1.0F, 1.0F, 1.0F
            });
            // A new round shows zero scores whatever the match stood at.
            this.owner.renderer.layoutScorePanels(this.names, new int[] {
                    0, 0
            });
            // Counts come from the controller's rules board, with opponentCounts as the first
            // argument and ownCounts as the second.
            this.owner.renderer.rebuildPoints(this.owner.match.rules.board.opponentCounts, this.owner.match.rules.board.ownCounts);
            this.owner.renderer.layoutScoreLabels();
            this.owner.renderer.clearTurnFlags();
            this.owner.renderer.showUi = this.showUi;
            // The cube returns to value 1 with second argument 1 and no animation.
            this.owner.renderer.showDoublingCube(1, 1, false);
            this.owner.renderer.initScoreMarkers();
            this.owner.renderer.setRollEnabled(false, false);
            this.owner.renderer.undoButton.color = GlColors.DISABLED;
            this.owner.renderer.resignButton.color = GlColors.DISABLED;
            // Shown last, once the board is laid out. TouchHandler's dragMode branch closes it on
            // release with showGameSettings(false, ...).
            this.owner.renderer.showGameSettings(true, this.cubeEnabled, this.length, this.showUi);
        } else
        {
            this.owner.handler.postDelayed(new RoundStartRetry(this), 20L);
        }
    }
}
