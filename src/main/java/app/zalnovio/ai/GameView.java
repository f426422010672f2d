/*
 * Owns the game screen. The constructor builds a GLSurfaceView with a BoardRenderer inside the
 * activity's frame layout and attaches a TouchHandler. The public update methods copy their array
 * arguments where needed and queue task objects onto the GL thread with queueEvent. A task that
 * finds the renderer not ready posts a retry to the main-looper handler, and the retry calls the
 * same GameView method again. Touches are converted to GL coordinates on the UI thread and then
 * handled inside queued runnables, so renderer and controller fields change on the GL thread.
 * checkDisconnection runs a watchdog that alternates between the GL queue and 800 ms delays on the
 * main handler.
 */
package app.zalnovio.ai;

import android.app.Activity;
import android.app.AlertDialog;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.altelix.bbackgammon.R;

import app.coeffs.BoardLayout;
import app.graphics.GlColors;

import java.util.List;
import java.util.Set;

// ---------------------------------------------------------------------------
// GameView — game screen controller: owns the GL surface and touch handler,
// interprets touches, and forwards state updates to the renderer on the GL
// thread.
// ---------------------------------------------------------------------------

public class GameView {
    /** Which seat the local player occupies. */
    public int playerIndex;
    /** Match length. */
    public int matchLength;
    /** Whether board touches are currently handled. */
    public boolean inputEnabled = false;
    /** Enables the disconnection watchdog polling. */
    public boolean gameActive = false;
    /**
     * Set by MessageTask from showMessage. When true, a release in resign mode passes ringIndex
     * straight to match.applyMove instead of restoring a turn state.
     */
    public boolean autoRoll = false;
    /** Number of successive idle polls seen by the disconnection watchdog. */
    public int disconnectCount = 0;
    /**
     * Controller whose gameState, flags, scores and handler the touch code reads and writes, and
     * which sends every outgoing Message.
     */
    public GameController match;
    public Activity activity;
    /**
     * Bound to the main looper, so retries of queued tasks and the watchdog's 800 ms delays run on
     * the UI thread whichever thread calls in.
     */
    public Handler handler;
    public FrameLayout container;
    public GLSurfaceView surfaceView;
    /**
     * Shared between threads. The UI thread reads aspectRatio during onTouch, and queued runnables
     * change its fields on the GL thread.
     */
    public BoardRenderer renderer;
    public TouchHandler touchHandler;

    // Touch dispatcher for all in-game board interactions.
    public class TouchHandler implements View.OnTouchListener {
        /**
         * Id of the pointer that started the current gesture, or -1 before the first ACTION_DOWN.
         */
        public int pointerId = -1;
        /**
         * Arms the doubling cube: a release over the cube does something only while this is true.
         * CubeTask and several dialog branches set it, and startGame and closing settings against
         * the CPU clear it.
         */
        public boolean pendingAction = false;
        // Mode flags — each gates a different touch branch.
        public boolean dragMode = false;
        public boolean cubeMode = false;
        public boolean pointMode = false;
        public boolean diceMode = false;
        public boolean confirmMode = false;
        public boolean arrowMode = false;
        public boolean drawMode = false;
        public boolean resignMode = false;
        public boolean concedeMode = false;

        // Handles all touch input during gameplay.
        // Converts raw MotionEvent pointer coordinates to GL space, then
        // dispatches the result on the GL thread only if the active pointer ID
        // matches (ignoring second-finger input).
        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            // A null event is not consumed, so the view can handle it its own way.
            if (motionEvent == null) {
                return false;
            } else {
                // Convert the event's device coordinates to GL coordinates (-1..1);
                // the scaled X is multiplied by the aspect ratio to match world space.
                float x = ((motionEvent.getX(motionEvent.getActionIndex()) / surfaceView.getWidth()) * 2.0F) - 1.0F;
                // Worked example: on a 1000 px wide view, a touch at 750 px gives x = 0.5, and
                // with aspectRatio 1.6 scaledX is 0.8. scaledX is used for button hit tests, while
                // the unscaled x goes to BoardLayout.findPoint for board taps.
                float scaledX = x * renderer.aspectRatio;
                // Negated because screen Y grows downward and GL Y grows upward: a touch at the
                // top row gives about 1 and one at the bottom gives -1.
                float y = -(((motionEvent.getY(motionEvent.getActionIndex()) / surfaceView.getHeight()) * 2.0F) - 1.0F);
                // Masked actions are the MotionEvent constants 0 DOWN, 1 UP, 2 MOVE, 5
                // POINTER_DOWN and 6 POINTER_UP. The branches below treat 0, 2 and 5 as press or
                // hover and 1 and 6 as release.
                int myAction = motionEvent.getActionMasked();
                // Only ACTION_DOWN rebinds the tracked pointer. A second finger arrives as action
                // 5 and keeps the earlier id.
                if (myAction == 0)
                    pointerId = motionEvent.getPointerId(motionEvent.getActionIndex());
                // Events from any other pointer are consumed here and never reach the GL thread.
                if (motionEvent.getPointerId(motionEvent.getActionIndex()) != pointerId)
                    return true;
                // Copied into finals so the anonymous Runnable can capture plain values; the
                // MotionEvent itself is not read again once it has been queued.
                final float localScaledX = scaledX;
                final float localx = x;
                final int localAction = myAction;
                final float localy = y;

                // Dispatch the touch handling onto the GL thread (OpenGL state must
                // only be accessed from the GL thread, or via queueEvent).
                surfaceView.queueEvent(new Runnable() {

                    // Executed later on the GL thread, after onTouch has already returned true.
                    @Override
                    public void run() {
                        // While input is off or a move is pending, touches are dropped rather than
                        // queued for later.
                        if (inputEnabled && !match.movePending) {
                            // Tints are reset on every event before a branch may mark a button as
                            // pressed, so sliding a finger off a button removes its highlight.
                            if (!renderer.dialogOpen) {
                                // Reset the action-button tints to their idle colours.
                                if (renderer.rollButton != null)
                                    renderer.rollButton.color = GlColors.WHITE;
                                if (renderer.doubleButton.color != null)
                                    renderer.doubleButton.color = GlColors.WHITE;
                                // Undo is shown lit only while match.isDoubleOffered() returns
                                // true, and dimmed otherwise.
                                if (renderer.undoButton != null)
                                    if (match.isDoubleOffered())
                                        renderer.undoButton.color = GlColors.WHITE;
                                    else
                                        renderer.undoButton.color = GlColors.DISABLED;
                                BoardRenderer boardrenderer = gameView().renderer;
                                // Resign stays dimmed during the winner animation, and outside it
                                // is lit only in game states 3 through 8.
                                if (boardrenderer.resignButton.color != null)
                                    if (boardrenderer.winnerAnimating)
                                        boardrenderer.resignButton.color = GlColors.DISABLED;
                                    else if (gameView().match.gameState == 3 || gameView().match.gameState == 4 || gameView().match.gameState == 5 || gameView().match.gameState == 6 || gameView().match.gameState == 7 || gameView().match.gameState == 8)
                                        boardrenderer.resignButton.color = GlColors.WHITE;
                                    else
                                        boardrenderer.resignButton.color = GlColors.DISABLED;
                            }
                            // Settings dialog: any release closes it whatever the position, and
                            // moves or presses do nothing.
                            if (dragMode) {
                                int action = localAction;
                                if (action == 1 || action == 6) {
                                    gameView().renderer.showGameSettings(false, false, -1, false);
                                    GameController gamecontroller = gameView().match;
                                    // Against the CPU, closing settings hands the local player
                                    // the roll: state 3, roll enabled, resign lit, input on.
                                    // Otherwise input stays off and the controller is told it may
                                    // act.
                                    if (gamecontroller.isHost) {
                                        gamecontroller.gameState = 3;
                                        gameView().touchHandler.pendingAction = false;
                                        gameView().renderer.setRollEnabled(true, false);
                                        BoardRenderer boardrenderer = gameView().renderer;
                                        boardrenderer.resignButton.color = GlColors.WHITE;
                                        boardrenderer.boardReady = false;
                                        gameView().inputEnabled = true;
                                    } else {
                                        gameView().inputEnabled = false;
                                        gamecontroller.canAct = true;
                                    }
                                }
                            } else if (cubeMode) {
                                // Message dialog: any release closes it and arms the cube tap
                                // again; input is left on.
                                int action = localAction;
                                if (action == 1 || action == 6) {
                                    gameView().renderer.showMessageDialog(false, null, null);
                                    pendingAction = true;
                                }
                            } else if (pointMode) {
                                // Double confirmation with two buttons: accept, and the button
                                // tested by isOverGammonButton, which tints zalnovioChoice.
                                int action = localAction;
                                float px = localScaledX;
                                float py = localy;
                                BoardRenderer boardrenderer = gameView().renderer;
                                boardrenderer.acceptButton.color = GlColors.WHITE;
                                boardrenderer.zalnovioChoice.color = GlColors.WHITE;
                                // Presses and moves only change tints; the actions below happen on
                                // release alone.
                                if (action == 0 || action == 5 || action == 2) {
                                    if (boardrenderer.isOverAcceptButton(px, py))
                                        gameView().renderer.acceptButton.color = GlColors.PRESSED_TINT;
                                    else if (gameView().renderer.isOverGammonButton(px, py))
                                        gameView().renderer.zalnovioChoice.color = GlColors.PRESSED_TINT;
                                }
                                if (action == 1 || action == 6) {
                                    // Accepting turns input off, dims resign, closes the dialog,
                                    // sends Message type 5 and redraws the cube at twice the
                                    // multiplier, for example 2 becoming 4, with second argument 2
                                    // and animation on.
                                    if (gameView().renderer.isOverAcceptButton(px, py)) {
                                        gameView().inputEnabled = false;
                                        BoardRenderer boardrenderer1 = gameView().renderer;
                                        boardrenderer1.resignButton.color = GlColors.DISABLED;
                                        boardrenderer1.showDoubleConfirm(false);
                                        gameView().match.sendMessage(new Message(5, null, null));
                                        gameView().renderer.showDoublingCube(gameView().match.multiplier * 2, 2, true);
                                    } else if (gameView().renderer.isOverGammonButton(px, py)) {
                                        // The other button only closes the dialog and re-arms the
                                        // cube tap, and input stays on.
                                        gameView().renderer.showDoubleConfirm(false);
                                        pendingAction = true;
                                    }
                                }
                            } else if (diceMode) {
                                // Double offer with accept, reject and cancel buttons, which are
                                // tinted and hit-tested in that order.
                                int action = localAction;
                                float px = localScaledX;
                                float py = localy;
                                BoardRenderer boardrenderer = gameView().renderer;
                                boardrenderer.acceptButton.color = GlColors.WHITE;
                                boardrenderer.rejectButton.color = GlColors.WHITE;
                                boardrenderer.cancelButton.color = GlColors.WHITE;
                                if (action == 0 || action == 5 || action == 2) {
                                    if (boardrenderer.isOverAcceptButton(px, py))
                                        gameView().renderer.acceptButton.color = GlColors.PRESSED_TINT;
                                    else if (gameView().renderer.isOverRejectButton(px, py))
                                        gameView().renderer.rejectButton.color = GlColors.PRESSED_TINT;
                                    else if (gameView().renderer.isOverCancelButton(px, py))
                                        gameView().renderer.cancelButton.color = GlColors.PRESSED_TINT;
                                }
                                if (action == 1 || action == 6) {
                                    // Accept sends type 6 with payload 1 and shows the cube at
                                    // multiplier * 2 with second argument 4. Reject sends payload
                                    // 0 and shows value 64 with second argument 1. Both turn input
                                    // off.
                                    if (gameView().renderer.isOverAcceptButton(px, py)) {
                                        gameView().match.sendMessage(new Message(6, null, new int[] {
                                                1
                                        }));
                                        gameView().inputEnabled = false;
                                        gameView().renderer.showDoubleOffer(false, null);
                                        gameView().renderer.showDoublingCube(gameView().match.multiplier * 2, 4, true);
                                    } else if (gameView().renderer.isOverRejectButton(px, py)) {
                                        gameView().match.sendMessage(new Message(6, null, new int[] {
                                                0
                                        }));
                                        gameView().inputEnabled = false;
                                        gameView().renderer.showDoubleOffer(false, null);
                                        gameView().renderer.showDoublingCube(64, 1, true);
                                    } else if (gameView().renderer.isOverCancelButton(px, py)) {
                                        // Cancel sends nothing. It closes the offer, hides the
                                        // dice and shows the roll button again at pointerPos, with
                                        // input left on.
                                        gameView().renderer.showDoubleOffer(false, null);
                                        gameView().renderer.setDiceState(false, false, null, null);
                                        BoardRenderer boardrenderer1 = gameView().renderer;
                                        boardrenderer1.rollButton.position = boardrenderer1.pointerPos;
                                        boardrenderer1.rollButton.visible = true;
                                    }
                                }
                            } else if (confirmMode) {
                                // Dismissing the double response: input goes off first and comes
                                // back on only in the accepted case.
                                int action = localAction;
                                if (action == 1 || action == 6) {
                                    gameView().inputEnabled = false;
                                    gameView().renderer.showDoubleResponse(false, null, false);
                                    BoardRenderer boardrenderer = gameView().renderer;
                                    // When the double was accepted, the double button returns, the
                                    // cube tap is re-armed and input stays on. Otherwise the
                                    // controller awards the round.
                                    if (boardrenderer.dialogAccepted) {
                                        boardrenderer.doubleButton.visible = true;
                                        pendingAction = true;
                                        gameView().inputEnabled = true;
                                    } else {
                                        gameView().match.advanceTurn(false);
                                    }
                                }
                            } else if (arrowMode) {
                                // Resign choice: single / gammon / zalnovio, confirm or back.
                                int action = localAction;
                                float px = localScaledX;
                                float py = localy;
                                BoardRenderer boardrenderer = gameView().renderer;
                                boardrenderer.gammonChoice.color = GlColors.WHITE;
                                boardrenderer.zalnovioChoice.color = GlColors.WHITE;
                                // hoverIndex is reset to -1 before the tests, so a finger outside
                                // the three slots clears it. A slot hit stops the tests, so the
                                // buttons are tinted only when no slot is under the finger.
                                if (action == 0 || action == 5 || action == 2) {
                                    boardrenderer.hoverIndex = -1;
                                    if (boardrenderer.isOverSlotOne(px, py))
                                        gameView().renderer.hoverIndex = 1;
                                    else if (gameView().renderer.isOverSlotTwo(px, py))
                                        gameView().renderer.hoverIndex = 2;
                                    else if (gameView().renderer.isOverSlotThree(px, py))
                                        gameView().renderer.hoverIndex = 3;
                                    else if (gameView().renderer.isOverGammonChoice(px, py))
                                        gameView().renderer.gammonChoice.color = GlColors.PRESSED_TINT;
                                    else if (gameView().renderer.isOverGammonButton(px, py))
                                        gameView().renderer.zalnovioChoice.color = GlColors.PRESSED_TINT;
                                }
                                if (action == 1 || action == 6) {
                                    BoardRenderer boardrenderer1 = gameView().renderer;
                                    boardrenderer1.hoverIndex = -1;
                                    // A release over an option only records it in ringIndex. The
                                    // choice is committed by releasing over the button tested by
                                    // isOverGammonChoice.
                                    if (boardrenderer1.isOverSlotOne(px, py)) {
                                        gameView().renderer.ringIndex = 1;
                                    } else if (gameView().renderer.isOverSlotTwo(px, py)) {
                                        gameView().renderer.ringIndex = 2;
                                    } else if (gameView().renderer.isOverSlotThree(px, py)) {
                                        gameView().renderer.ringIndex = 3;
                                    } else if (gameView().renderer.isOverGammonChoice(px, py)) {
                                        gameView().inputEnabled = false;
                                        BoardRenderer boardrenderer2 = gameView().renderer;
                                        boardrenderer2.resignButton.color = GlColors.DISABLED;
                                        boardrenderer2.showResignChoice(false);
                                        GameController gamecontroller = gameView().match;
                                        // The chosen value is stored as unitValue and sent as the
                                        // message type 7 payload. State 13 then waits for the
                                        // reply. StepTask runs only against the CPU.
                                        int ring = gameView().renderer.ringIndex;
                                        gamecontroller.unitValue = ring;
                                        gamecontroller.sendMessage(new Message(7, null, new int[] {
                                                ring
                                        }));
                                        gamecontroller.ui.renderer.boardReady = true;
                                        gamecontroller.gameState = 13;
                                        if (gamecontroller.isHost)
                                            gamecontroller.handler.post(new StepTask(gamecontroller, ring));
                                    } else if (gameView().renderer.isOverGammonButton(px, py)) {
                                        // This button cancels the choice: ringIndex goes back to 1
                                        // and the dialog closes. If the double button is still
                                        // visible the cube tap is re-armed; otherwise the legal
                                        // points are highlighted again and state 7 is restored.
                                        // Input stays on either way.
                                        BoardRenderer boardrenderer2 = gameView().renderer;
                                        boardrenderer2.ringIndex = 1;
                                        boardrenderer2.showResignChoice(false);
                                        BoardRenderer boardrenderer3 = gameView().renderer;
                                        if (boardrenderer3.doubleButton.visible) {
                                            pendingAction = true;
                                        } else {
                                            boardrenderer3.highlightPoints(gameView().match.legalPoints);
                                            gameView().match.gameState = 7;
                                        }
                                    }
                                }
                            } else if (drawMode) {
                                // Resign offer. Accept and reject both turn input off and post a
                                // CaptureTask carrying true or false to the controller's handler,
                                // so the answer is handled on the main thread.
                                int action = localAction;
                                float px = localScaledX;
                                float py = localy;
                                BoardRenderer boardrenderer = gameView().renderer;
                                boardrenderer.acceptButton.color = GlColors.WHITE;
                                boardrenderer.rejectButton.color = GlColors.WHITE;
                                boardrenderer.cancelButton.color = GlColors.WHITE;
                                if (action == 0 || action == 5 || action == 2) {
                                    if (boardrenderer.isOverAcceptButton(px, py)) {
                                        gameView().renderer.acceptButton.color = GlColors.PRESSED_TINT;
                                    } else if (gameView().renderer.isOverRejectButton(px, py)) {
                                        gameView().renderer.rejectButton.color = GlColors.PRESSED_TINT;
                                    } else if (gameView().renderer.isOverCancelButton(px, py)) {
                                        gameView().renderer.cancelButton.color = GlColors.PRESSED_TINT;
                                    }
                                }
                                if (action == 1 || action == 6) {
                                    if (gameView().renderer.isOverAcceptButton(px, py)) {
                                        gameView().inputEnabled = false;
                                        gameView().renderer.showResignOffer(false, null, -1);
                                        GameController gamecontroller = gameView().match;
                                        gamecontroller.handler.post(new CaptureTask(gamecontroller, true));
                                    } else if (gameView().renderer.isOverRejectButton(px, py)) {
                                        gameView().inputEnabled = false;
                                        gameView().renderer.showResignOffer(false, null, -1);
                                        GameController gamecontroller = gameView().match;
                                        gamecontroller.handler.post(new CaptureTask(gamecontroller, false));
                                    } else if (gameView().renderer.isOverCancelButton(px, py)) {
                                        // Cancel puts the roll button back. With dice showing it
                                        // hides them and uses boardOffset; with the left marker
                                        // visible it uses pointerPos; otherwise boardOffset.
                                        gameView().renderer.showResignOffer(false, null, -1);
                                        BoardRenderer boardrenderer1 = gameView().renderer;
                                        if (boardrenderer1.showDiceCurrent) {
                                            boardrenderer1.setDiceState(false, false, null, null);
                                            BoardRenderer boardrenderer2 = gameView().renderer;
                                            boardrenderer2.rollButton.position = boardrenderer2.boardOffset;
                                        } else if (boardrenderer1.leftMarker.visible) {
                                            boardrenderer1.rollButton.position = boardrenderer1.pointerPos;
                                        } else {
                                            boardrenderer1.rollButton.position = boardrenderer1.boardOffset;
                                        }
                                        gameView().renderer.rollButton.visible = true;
                                    }
                                }
                            } else if (resignMode) {
                                // Resign response notice: any release dismisses it with input
                                // turned off.
                                int action = localAction;
                                if (action == 1 || action == 6) {
                                    gameView().inputEnabled = false;
                                    gameView().renderer.showResignResponse(false, null, false);
                                    // With autoRoll, the selected ringIndex goes straight to
                                    // applyMove and input is left off.
                                    if (gameView().autoRoll) {
                                        gameView().match.applyMove(gameView().renderer.ringIndex);
                                    } else {
                                        BoardRenderer boardrenderer = gameView().renderer;
                                        if (boardrenderer.doubleButton.visible) {
                                            gameView().touchHandler.pendingAction = true;
                                            // State to restore: right marker visible gives 4;
                                            // otherwise localTurn gives 3, else 6. A hidden double
                                            // button gives 7 with the movable points highlighted.
                                            if (boardrenderer.rightMarker.visible) {
                                                gameView().match.gameState = 4;
                                            } else {
                                                GameController gamecontroller = gameView().match;
                                                if (gamecontroller.localTurn) {
                                                    gamecontroller.gameState = 3;
                                                } else {
                                                    gamecontroller.gameState = 6;
                                                }
                                            }
                                        } else {
                                            boardrenderer.highlightPoints(gameView().match.legalPoints);
                                            gameView().match.gameState = 7;
                                        }
                                        // Both non-autoRoll paths end by turning input on and
                                        // letting the controller act again.
                                        gameView().inputEnabled = true;
                                        gameView().match.canAct = true;
                                    }
                                }
                            } else if (concedeMode) {
                                // Round result notice: a release hides it and posts a StartupTask
                                // to the controller's handler, with input left off.
                                int action = localAction;
                                if (action == 1 || action == 6) {
                                    gameView().inputEnabled = false;
                                    gameView().renderer.showRoundResult(false, false, null, -1, -1, null);
                                    GameController gamecontroller = gameView().match;
                                    gamecontroller.handler.post(new StartupTask(gamecontroller));
                                }
                            } else {
                                // No dialog mode is active. The hit tests run in a fixed order,
                                // roll, double, undo, resign, cube and then the board, and only
                                // the first match handles the event.
                                int action = localAction;
                                float px = localScaledX;
                                float py = localy;
                                BoardRenderer board = gameView().renderer;
                                BoardRenderer.BoardPiece rollButton = board.rollButton;
                                if (rollButton != null && rollButton.visible) {
                                    // While the roll button is shown, only it reacts to touches.
                                    if (rollButton.texture != null && rollButton.position != null
                                            && Math.abs(px - rollButton.position[0]) < 0.28F
                                            && Math.abs(py - board.rollButton.position[1]) < 0.14F) {
                                        // The hit box is centred on the button and reaches 0.28
                                        // across and 0.14 up and down, in scaledX and y units.
                                        if (action == 0 || action == 5 || action == 2)
                                            gameView().renderer.rollButton.color = GlColors.PRESSED_TINT;
                                        // On release the roll button hides. If doubleAnswer[0] is 1,
                                        // the double offer opens for playerNames[0]; otherwise
                                        // the resign offer shows with doubleAnswer[1].
                                        if (action == 1 || action == 6) {
                                            BoardRenderer boardrenderer = gameView().renderer;
                                            boardrenderer.rollButton.visible = false;
                                            int[] diceValues = boardrenderer.doubleAnswer;
                                            if (diceValues[0] == 1)
                                                boardrenderer.showDoubleOffer(true, gameView().match.playerNames[0]);
                                            else
                                                boardrenderer.showResignOffer(true, gameView().match.playerNames[0], diceValues[1]);
                                        }
                                    }
                                    // Returns even when the touch misses the roll button, so while
                                    // it is visible nothing else on the board reacts.
                                    return;
                                }
                                BoardRenderer.BoardPiece doubleButton = board.doubleButton;
                                // Same 0.28 by 0.14 box as the roll button, and reached only while
                                // the roll button is absent or hidden.
                                if ((rollButton == null || !rollButton.visible) && doubleButton != null
                                        && doubleButton.texture != null && doubleButton.position != null && doubleButton.visible
                                        && Math.abs(px - doubleButton.position[0]) < 0.28F
                                        && Math.abs(py - board.doubleButton.position[1]) < 0.14F) {
                                    if (action == 0 || action == 5 || action == 2)
                                        gameView().renderer.doubleButton.color = GlColors.PRESSED_TINT;
                                    if (action == 1 || action == 6) {
                                        gameView().inputEnabled = false;
                                        GameController gamecontroller = gameView().match;
                                        // From state 6: go to state 7, send message type 4 and
                                        // start the dice-order animation. From any other state:
                                        // send type 3 and show the opponent's die; state 3 becomes
                                        // 5 and other states are kept. localTurn is cleared in
                                        // both cases.
                                        int state = gamecontroller.gameState;
                                        // Resign is dimmed on every path except the one from state
                                        // 6.
                                        if (state != 6)
                                            gameView().renderer.resignButton.color = GlColors.DISABLED;
                                        gameView().renderer.doubleButton.visible = false;
                                        gamecontroller.localTurn = false;
                                        if (state == 6) {
                                            gamecontroller.gameState = 7;
                                            gamecontroller.sendMessage(new Message(4, null, null));
                                            gamecontroller.ui.setDiceOrder(true, gamecontroller.dice);
                                        } else {
                                            // Only this path sets boardReady; the state 6 path
                                            // leaves it as it was.
                                            gamecontroller.ui.renderer.boardReady = true;
                                            if (state == 3)
                                                gamecontroller.gameState = 5;
                                            gamecontroller.sendMessage(new Message(3, null, null));
                                            gamecontroller.ui.setOpponentDie(true, gamecontroller.dice[1]);
                                        }
                                    }
                                } else if (board.undoButton != null && board.undoButton.texture != null
                                        && board.undoButton.position != null && board.undoButton.color[3] > 0.95F
                                        && Math.abs(px - board.undoButton.position[0]) < board.unitSize / 2.0F
                                        && Math.abs(py - board.undoButton.position[1]) < board.unitSize / 2.0F) {
                                    // Undo counts only when its alpha is above 0.95, that is while
                                    // it is lit, and the touch is within half a unitSize of its
                                    // centre. It does nothing unless a double is offered.
                                    if (gameView().match.isDoubleOffered()) {
                                        BoardRenderer boardrenderer = gameView().renderer;
                                        // During the winner animation a press, not a release,
                                        // stops the animation and plays the next move. Otherwise
                                        // only a release acts, and it also clears the point
                                        // selection.
                                        if (boardrenderer.winnerAnimating) {
                                            if (action == 0 || action == 5 || action == 2) {
                                                gameView().inputEnabled = false;
                                                boardrenderer.winnerAnimating = false;
                                                boardrenderer.undoButton.color = GlColors.DISABLED;
                                                gameView().match.playNextMove();
                                            }
                                        } else {
                                            if (action == 0 || action == 5 || action == 2)
                                                boardrenderer.undoButton.color = GlColors.PRESSED_TINT;
                                            if (action == 1 || action == 6) {
                                                gameView().inputEnabled = false;
                                                boardrenderer.showPointSelection(-1, null);
                                                gameView().renderer.undoButton.color = GlColors.DISABLED;
                                                gameView().match.playNextMove();
                                            }
                                        }
                                    }
                                } else if (board.resignButton != null && board.resignButton.texture != null
                                        && board.resignButton.position != null && board.resignButton.color[3] > 0.95F
                                        && !board.winnerAnimating
                                        && Math.abs(px - board.resignButton.position[0]) < board.unitSize / 2.0F
                                        && Math.abs(py - board.resignButton.position[1]) < board.unitSize / 2.0F) {
                                    // Resign counts only when lit and no winner animation is
                                    // running. A release clears highlights and selection before
                                    // the resign choice opens.
                                    if (action == 0 || action == 5 || action == 2)
                                        gameView().renderer.resignButton.color = GlColors.PRESSED_TINT;
                                    if (action == 1 || action == 6) {
                                        gameView().renderer.highlightPoints(null);
                                        gameView().renderer.showPointSelection(-1, null);
                                        gameView().renderer.showResignChoice(true);
                                    }
                                } else if (board.screen.match.cubeEnabled && board.showUi
                                        && board.dragSprite != null && board.dragSprite.texture != null
                                        && board.dragSprite.position != null
                                        && (BoardLayout.isNear(board.dragSprite.position, board.firstSlot)
                                        || BoardLayout.isNear(board.dragSprite.position, board.fourthSlot))
                                        && Math.abs(px - board.dragSprite.position[0]) < board.buttonSize / 2.0F
                                        && Math.abs(py - board.dragSprite.position[1]) < board.buttonSize / 2.0F) {
                                    // Tap on the doubling cube.
                                    if (pendingAction && (action == 1 || action == 6)) {
                                        // The cube needs cubeEnabled and showUi, and its
                                        // sprite must sit at firstSlot or fourthSlot. It
                                        // acts only on release while pendingAction is set.
                                        if (gameView().match.canDoubleNow()) {
                                            // Doubling is allowed: input goes off until the
                                            // confirmation dialog is answered.
                                            gameView().inputEnabled = false;
                                            gameView().renderer.showDoubleConfirm(true);
                                        } else {
                                            GameController gamecontroller = gameView().match;
                                            // Crawford example: with match length 5, scores[0] of
                                            // 4 and atLastRound false, doubling is refused.
                                            if (!gamecontroller.atLastRound && gamecontroller.scores[0] == gameView().matchLength - 1) {
                                                gameView().renderer.showMessageDialog(true, "You cannot double!",
                                                        "Because of Crawford rule, you cannot double this round!");
                                            } else if (gamecontroller.scores[1] + gamecontroller.multiplier >= gameView().matchLength) {
                                                // Second case, for example with match length 7,
                                                // scores[1] of 5 and multiplier 2: 5 + 2 >= 7, so
                                                // the player is told doubling is unnecessary. When
                                                // neither case holds, the release does nothing.
                                                gameView().renderer.showMessageDialog(true, "You do not need to double!",
                                                        "If you win this round, you will win the match!");
                                            }
                                        }
                                    }
                                } else if (!board.winnerAnimating) {
                                    // Tap on the board itself: report the touched point.
                                    if (action == 1 || action == 6) {
                                        // Input stays off until the controller gives it back. The
                                        // point is found from unscaled x and y for this seat and
                                        // then handled on the main thread through PointTapTask.
                                        gameView().inputEnabled = false;
                                        int point = BoardLayout.findPoint(playerIndex, new float[] {
                                                localx, localy
                                        });
                                        GameController gamecontroller = gameView().match;
                                        gamecontroller.handler.post(new PointTapTask(gamecontroller, point));
                                    }
                                }
                            }
                        }
                    }

                });
                // Every event that passes the null and pointer checks is consumed, even when the
                // queued runnable ignores it.
                return true;
            }
        }

        /**
         * Gives the inner runnables a reference to the enclosing GameView.
         */
        final GameView gameView() {
            return GameView.this;
        }
    }

    /**
     * Needs an activity whose layout holds gameFrameLayout. Every view already in that container
     * is removed before the GL surface is added.
     */
    public GameView(GameController match, Activity activity) {
        this.match = match;
        this.activity = activity;
        // Tied to the main looper, so posted retries and the watchdog delays run on the UI thread
        // whichever thread builds this view.
        handler = new Handler(Looper.getMainLooper());
        container = (FrameLayout) activity.findViewById(R.id.gameFrameLayout);
        surfaceView = new GLSurfaceView(this.activity);
        // Requests an OpenGL ES 2.0 context and asks the surface to keep it while paused, so GL
        // state does not have to be rebuilt after onPause.
        surfaceView.setEGLContextClientVersion(2);
        renderer = new BoardRenderer(this.activity, this);
        surfaceView.setRenderer(renderer);
        surfaceView.setPreserveEGLContextOnPause(true);
        container.removeAllViews();
        // -1 for both sizes is MATCH_PARENT, so the surface fills the frame.
        container.addView(surfaceView, new FrameLayout.LayoutParams(-1, -1));
        // Attached last; its events read surfaceView and renderer, which already exist by then.
        touchHandler = new TouchHandler();
        surfaceView.setOnTouchListener(touchHandler);
    }

    /**
     * No readiness check: MoveApplyTask runs on the next GL queue pass, and the list is handed
     * over without a copy.
     */
    public void applyMoves(List<int[]> movesList, int playerSide) {
        surfaceView.queueEvent(new MoveApplyTask(this, movesList, playerSide));
    }

    // Polls every 800 ms while the game is active; after three successive polls
    // in a waiting state, offers to let the CPU substitute for the player.
    public void checkDisconnection() {
        // Each call queues one check on the GL thread, and that check schedules the next call
        // through the main handler 800 ms later. The loop stops only when the match has ended or
        // the substitute dialog is shown.
        surfaceView.queueEvent(
                new Runnable() {
                    @Override
                    public void run() {
                        // Idleness is sampled on the GL thread, while the decision runs 800 ms
                        // later on the main thread and reads controller state again.
                        if (gameActive && renderer.isIdle()) {
                            handler.postDelayed(
                                    new Runnable() {
                                        @Override
                                        public void run() {
                                            GameController gamecontroller = match;
                                            int[] scores = gamecontroller.scores;
                                            int length = gamecontroller.matchLength;
                                            // Either score reaching the length ends polling; for
                                            // example, length 5 with scores {5, 3}.
                                            if (scores[0] >= length || scores[1] >= length) {
                                                // The match is over: stop polling.
                                                renderer.boardReady = false;
                                            } else {
                                                if (gameActive) {
                                                    int waiting = 0;
                                                    if (scores[0] < length && scores[1] < length
                                                            && !gamecontroller.ui.renderer.dialogOpen && !gamecontroller.movePending) {
                                                        int state = gamecontroller.gameState;
                                                        // A poll counts as waiting only in states 1, 2, 5,
                                                        // 9, 10, 13 or 14, with no dialog open and no move
                                                        // pending.
                                                        if (state == 1 || state == 5 || state == 2 || state == 9 || state == 10 || state == 13 || state == 14)
                                                            waiting = 1;
                                                    }
                                                    if (waiting != 0) {
                                                        // Example: three waiting polls in a row raise the
                                                        // count to 1, 2 and 3. The third, roughly 2.4 s
                                                        // after the first call, passes the > 2 test and
                                                        // shows the dialog.
                                                        disconnectCount++;
                                                        if (disconnectCount > 2) {
                                                            String playerName = gamecontroller.playerNames[0];
                                                            final AlertDialog dialog = new AlertDialog.Builder(activity).create();
                                                            View view = activity.getLayoutInflater().inflate(R.layout.dialog_disconnection_message, null);
                                                            DisplayMetrics displaymetrics = new DisplayMetrics();
                                                            activity.getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
                                                            // Sizes scale with screen height. At 1080 px the
                                                            // margin is 36 px, the text is capped at 810 px, the
                                                            // message is 48.6 px, the buttons are 54 px, the
                                                            // title is 64.8 px and the extra window width is 162
                                                            // px.
                                                            int heightPixels = displaymetrics.heightPixels;
                                                            float height = heightPixels;
                                                            int margin = heightPixels / 30;
                                                            int maxTextWidth = (int) (0.75F * height);
                                                            float messageTextSize = 0.045F * height;
                                                            float buttonTextSize = 0.05F * height;
                                                            int extraWidth = (int) (height * 0.15F);
                                                            TextView titleView = (TextView) view.findViewById(R.id.titleTextView);
                                                            LinearLayout.LayoutParams titleParams = (LinearLayout.LayoutParams) titleView.getLayoutParams();
                                                            titleParams.setMargins(margin, margin, margin, margin);
                                                            // Unit 0 is TypedValue.COMPLEX_UNIT_PX, so every
                                                            // text size here is in raw pixels.
                                                            titleView.setTextSize(0, 0.06F * height);
                                                            titleView.setLayoutParams(titleParams);
                                                            TextView messageView = (TextView) view.findViewById(R.id.messageTextView);
                                                            LinearLayout.LayoutParams messageParams = (LinearLayout.LayoutParams) messageView.getLayoutParams();
                                                            messageParams.setMargins(margin, margin, margin, margin);
                                                            StringBuilder stringbuilder = new StringBuilder();
                                                            // NOTE: "\u200e" is U+200E LEFT-TO-RIGHT MARK.
                                                            stringbuilder.append("\u200e").append(playerName).append(" disconnected!\n\nDo you want CPU to substitute for \u200e").append(playerName);
                                                            messageView.setText(stringbuilder.append(" and continue the game?").toString());
                                                            messageView.setTextSize(0, messageTextSize);
                                                            messageView.setLayoutParams(messageParams);
                                                            // measure(0, 0) uses UNSPECIFIED specs, giving the
                                                            // text's natural one-line width. If that width plus
                                                            // both margins exceeds the cap, the width is fixed
                                                            // to the cap and the text wraps.
                                                            messageView.measure(0, 0);
                                                            if (margin * 2 + messageView.getMeasuredWidth() > maxTextWidth) {
                                                                messageView.setWidth(maxTextWidth);
                                                            }
                                                            Button cancelButton = (Button) view.findViewById(R.id.cancelButton);
                                                            LinearLayout.LayoutParams cancelParams = (LinearLayout.LayoutParams) cancelButton.getLayoutParams();
                                                            cancelButton.setTextSize(0, buttonTextSize);
                                                            cancelButton.setTextColor(0xFF009688);
                                                            cancelButton.setLayoutParams(cancelParams);
                                                            cancelButton.setOnClickListener(new View.OnClickListener() {

                                                                @Override
                                                                public void onClick(View clicked) {
                                                                    // Declining leaves input off and does not restart
                                                                    // polling, so the watchdog ends here.
                                                                    inputEnabled = false;
                                                                    renderer.boardReady = false;
                                                                    dialog.dismiss();
                                                                }

                                                            });
                                                            Button okButton = (Button) view.findViewById(R.id.OKButton);
                                                            LinearLayout.LayoutParams okParams = (LinearLayout.LayoutParams) okButton.getLayoutParams();
                                                            okButton.setTextSize(0, buttonTextSize);
                                                            okButton.setTextColor(0xFF009688);
                                                            okButton.setLayoutParams(okParams);
                                                            okButton.setOnClickListener(new View.OnClickListener() {

                                                                @Override
                                                                public void onClick(View clicked) {
                                                                    // Accepting hands control to the controller through
                                                                    // StateStepTask; polling is not restarted from this
                                                                    // path either.
                                                                    dialog.dismiss();
                                                                    GameController controller = match;
                                                                    controller.handler.post(new StateStepTask(controller));
                                                                }

                                                            });
                                                            // Cannot be cancelled by back or an outside tap, so
                                                            // only the two buttons close it.
                                                            dialog.setCancelable(false);
                                                            view.measure(0, 0);
                                                            dialog.setView(view);
                                                            // gameActive is checked again because it may have
                                                            // changed during the 800 ms delay.
                                                            if (gameActive)
                                                                dialog.show();
                                                            // The window is widened to the measured content
                                                            // width plus extraWidth, after show so the dialog's
                                                            // own attributes are copied first.
                                                            WindowManager.LayoutParams windowParams = new WindowManager.LayoutParams();
                                                            windowParams.copyFrom(dialog.getWindow().getAttributes());
                                                            windowParams.width = view.getMeasuredWidth() + extraWidth;
                                                            dialog.getWindow().setAttributes(windowParams);
                                                            return;
                                                        }
                                                        // Waiting but still under the limit: keep the count
                                                        // and poll again.
                                                        checkDisconnection();
                                                        return;
                                                    }
                                                }
                                                // Reached when the game is inactive here or the poll
                                                // was not waiting; resetting makes only consecutive
                                                // waiting polls count.
                                                disconnectCount = 0;
                                                checkDisconnection();
                                            }
                                        }

                                    }, 800L);
                        } else {
                            handler.postDelayed(
                                    new Runnable() {

                                        @Override
                                        public void run() {
                                            // The renderer was busy or the game inactive: reset
                                            // the count and keep polling at the same 800 ms rate.
                                            disconnectCount = 0;
                                            checkDisconnection();
                                        }

                                    }, 800L);
                        }
                    }

                }
        );
    }

    /**
     * Resets input and the dialog modes at once on the calling thread, then queues
     * MatchRestoreTask with copies of the arrays so later changes by the caller cannot reach the
     * GL task. MatchRestoreRetry calls back in here with those copies.
     */
    public void startGame(int[] whitePoints, int[] blackPoints, String[] names, int[] scores, boolean showUi, int cubeValue, int cubeOwner) {
        inputEnabled = false;
        // Leave every touch mode except drag mode.
        TouchHandler touch = touchHandler;
        touch.pendingAction = false;
        touch.cubeMode = false;
        touch.pointMode = false;
        touch.diceMode = false;
        touch.confirmMode = false;
        touch.arrowMode = false;
        touch.drawMode = false;
        touch.resignMode = false;
        touch.concedeMode = false;
        int[] whiteCopy = new int[whitePoints.length];
        int[] blackCopy = new int[whitePoints.length];
        for (int k = 0; k < whitePoints.length; k++) {
            whiteCopy[k] = whitePoints[k];
            blackCopy[k] = blackPoints[k];
        }

        // Only the first two names and the first two scores are taken.
        String[] namesCopy = {
                names[0], names[1]
        };
        int[] scoresCopy = new int[2];
        scoresCopy[0] = scores[0];
        scoresCopy[1] = scores[1];
        surfaceView.queueEvent(new MatchRestoreTask(this, whiteCopy, blackCopy, namesCopy, scoresCopy, showUi, cubeValue, cubeOwner));
    }

    /**
     * Arguments are passed through without copies. RoundStartTask takes playerIndex first, so the
     * order differs from this method's parameters.
     */
    public void startRound(boolean cubeEnabled, String[] names, int length, boolean showUi, int playerSide, int playerIndex) {
        surfaceView.queueEvent(new RoundStartTask(this, playerIndex, length, showUi, playerSide, names, cubeEnabled));
    }

    /**
     * A non-empty set also gives input back to the player. Null or empty only updates the
     * highlight and leaves input as it was.
     */
    public void highlightPoints(final Set<Integer> points) {
        surfaceView.queueEvent(new Runnable() {

            @Override
            public void run() {
                renderer.highlightPoints(points);
                if (points != null && !points.isEmpty()) {
                    renderer.boardReady = false;
                    inputEnabled = true;
                }
            }

        });
    }

    public void moveChecker(final int from, final int to) {
        surfaceView.queueEvent(new Runnable() {

            @Override
            public void run() {
                // from and to become showDoublingCube's first two arguments, with animation on.
                renderer.showDoublingCube(from, to, true);
            }

        });
    }

    /**
     * MessageTask takes autoRoll before show, so the constructor order differs from this method's
     * parameters.
     */
    public void showMessage(boolean show, String text, boolean autoRoll) {
        surfaceView.queueEvent(new MessageTask(this, autoRoll, show, text));
    }

    /**
     * StatusTask shows text and value through the renderer's resign offer and waits for readiness
     * before showing.
     */
    public void showStatus(boolean show, String text, int value) {
        surfaceView.queueEvent(new StatusTask(this, show, text, value));
    }

    public void setCubeState(boolean enabled, boolean animate) {
        surfaceView.queueEvent(new CubeTask(this, enabled, animate));
    }

    public void setOpponentDie(boolean ownRoll, int value) {
        surfaceView.queueEvent(new DieSetTask(this, ownRoll, value));
    }

    /**
     * Only dice[0] and dice[1] are copied, so dice must have at least two elements.
     */
    public void setDiceOrder(boolean intro, int[] dice) {
        int[] diceCopy = {
                dice[0], dice[1]
        };
        surfaceView.queueEvent(new DiceOrderTask(this, intro, diceCopy));
    }

    /**
     * Scores are copied as two values; text is passed on unchanged.
     */
    public void setTurnState(boolean show, boolean won, String text, int points, int cubeValue, int[] scores) {
        int[] scoresCopy = {
                scores[0], scores[1]
        };
        surfaceView.queueEvent(new TurnTask(this, show, won, text, points, cubeValue, scoresCopy));
    }

}
