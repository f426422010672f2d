/*
 * Places the game's OpenGL board in the activity and routes every change to it through the GL
 * thread. Setters queue small Runnable actions with surfaceView.queueEvent, copying dice and board
 * arrays first. Every action class except PositionSet retries through the main-looper handler,
 * calling the same setter again, until the renderer is ready and idle. The inner TouchHandler
 * turns touches into GL coordinates and, on the GL thread, dispatches them by its mode flags to
 * renderer buttons or session tasks, gated by awaitingInput. checkDisconnect runs an 800 ms poll
 * that offers a CPU substitute after three waiting polls in a row.
 */
package app.zalnovio.ai;

import android.app.Activity;
import android.app.AlertDialog;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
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

public class GameHost {


    /**
     * renderer, surfaceView and touchHandler are all created in the constructor, and the renderer
     * receives this host.
     */
    public HostBoardRenderer    renderer;
    public FrameLayout gameFrame;
    public TouchHandler    touchHandler;
    public GLSurfaceView   surfaceView;
    public GameSession session;
    /**
     * Main-looper handler that carries every retry and each step of the disconnect poll.
     */
    public Handler handler;
    public Activity activity;
    /**
     * awaitingInput gates the touch handler: queued touch work returns at once while it is false.
     * It is opened by applyHoldSelection, by ModeToggle and by some touch branches. It is closed
     * by most touch actions that hand work to the session, and by the disconnect dialog's cancel
     * button.
     */
    public boolean awaitingInput = false;
    public boolean gameActive = false;
    /**
     * Written by every DoubleAction run and read by the rollMode touch branch.
     */
    public boolean remoteTurn = false;
    /**
     * side is passed to the renderer and to BoardLayout.findPoint. matchLength is also used by the
     * doubling-cube messages.
     */
    public int     side;
    public int     pieceColor;
    public int     matchLength;
    public boolean doublingEnabled;
    /**
     * Counts consecutive disconnect polls that found the session in a waiting phase. It is zeroed
     * whenever a poll finds otherwise, and the dialog appears once it passes 2.
     */
    public int     retryCount = 0;


    /**
     * Starts one disconnect poll. The activity and idle check runs on the GL thread. The decision
     * runs 800 ms later on the main-looper handler, the thread Android requires for building a
     * dialog. Each poll either calls checkDisconnect again or stops; it stops once either score
     * reaches matchLength or once the dialog has been built.
     */
    public void checkDisconnect() {
        this.surfaceView.queueEvent(new Runnable() {
            @Override
            public void run() {
            if (gameActive && renderer.isIdle()) {
                GameHost.this.handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // A finished match ends polling: boardReady is cleared and nothing is
                        // rescheduled.
                        if (session.points[0] >= session.matchLength || session.points[1] >= session.matchLength) {
                            renderer.boardReady = false;
                            return;
                        }

                        boolean awaitingDecision = false;

                        // A poll counts as waiting only when the game is active, no renderer
                        // dialog is shown, no move is running and gamePhase is 3, 7, 8, 11 or 12.
                        if (gameActive && session.points[0] < session.matchLength &&
                                session.points[1] < session.matchLength && !session.view.renderer.dialogShown &&
                                !session.isMoving) {
                            switch (session.gamePhase) {
                                case 3:
                                case 7:
                                case 8:
                                case 11:
                                case 12:
                                    awaitingDecision = true;
                                    break;
                            }
                        }

                        if (awaitingDecision) {
                            // Because of the pre-increment, the dialog appears on the third
                            // waiting poll in a row. The first two set retryCount to 1 and 2 and
                            // only reschedule, and the third sets it to 3. At 800 ms per poll plus
                            // the GL-thread hop, that is about 2.4 s of unbroken waiting. This
                            // branch neither reschedules nor resets retryCount.
                            if (++retryCount > 2) {
                                // playerNames[1] is the name the message reports as disconnected.
                                String opponent = session.playerNames[1];

                                AlertDialog dialog = new AlertDialog.Builder(activity).create();

                                LayoutInflater inflater = activity.getLayoutInflater();
                                View view = inflater.inflate(R.layout.dialog_disconnection_message, null);

                                DisplayMetrics displayMetrics = new DisplayMetrics();
                                activity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

                                // Every dialog size scales with the screen height in pixels.
                                // Example for a height of 1080: margin 36, maximum width 810,
                                // message font 48.6, button font 54, title font 64.8 and extra
                                // window width 162.
                                int height = displayMetrics.heightPixels;

                                int margin = height / 30;
                                int maximumWidth = (int) (0.75f * height);
                                float messageFontSize = 0.045f * height;
                                float buttonFontSize = 0.05f * height;
                                int widthMargin = (int) (0.15f * height);

                                TextView titleTextView = (TextView) view.findViewById(R.id.titleTextView);
                                LinearLayout.LayoutParams layoutParameters = (LinearLayout.LayoutParams) titleTextView.getLayoutParams();
                                layoutParameters.setMargins(margin, margin, margin, margin);
                                titleTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, 0.06f * height);
                                titleTextView.setLayoutParams(layoutParameters);

                                TextView messageTextView = (TextView) view.findViewById(R.id.messageTextView);
                                layoutParameters = (LinearLayout.LayoutParams) messageTextView.getLayoutParams();
                                layoutParameters.setMargins(margin, margin, margin, margin);

                                // Each name is preceded by U+200E, the left-to-right mark, so a
                                // right-to-left name does not reorder the surrounding English
                                // text.
                                StringBuilder sb = new StringBuilder();
                                sb.append("\u200e").append(opponent).append(" disconnected!\n\n").
                                        append("Do you want CPU to substitute for \u200e").append(opponent).
                                        append(" and continue the game?");
                                messageTextView.setText(sb.toString());
                                messageTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, messageFontSize);
                                messageTextView.setLayoutParams(layoutParameters);
                                // measure(0, 0) uses unspecified specs, which yields the text's
                                // unwrapped width. If that width plus both margins exceeds
                                // maximumWidth, the view is fixed to maximumWidth and the text
                                // wraps. With a height of 1080, a 760 px line gives 832, which is
                                // over 810, so it is capped.
                                messageTextView.measure(0, 0);
                                if (messageTextView.getMeasuredWidth() + (2 * margin) > maximumWidth) {
                                    messageTextView.setWidth(maximumWidth);
                                }

                                // Cancel closes input and clears boardReady. Neither button
                                // restarts the poll.
                                Button button = (Button) view.findViewById(R.id.cancelButton);
                                layoutParameters = (LinearLayout.LayoutParams) button.getLayoutParams();
                                button.setTextSize(TypedValue.COMPLEX_UNIT_PX, buttonFontSize);
                                button.setTextColor(0xff009688);
                                button.setLayoutParams(layoutParameters);
                                button.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        GameHost.this.awaitingInput = false;
                                        renderer.boardReady = false;
                                        dialog.dismiss();
                                    }
                                });

                                // OK dismisses the dialog first, then hands control back to the
                                // session by posting TurnDispatchTask on the session's handler.
                                button = (Button) view.findViewById(R.id.OKButton);
                                layoutParameters = (LinearLayout.LayoutParams) button.getLayoutParams();
                                button.setTextSize(TypedValue.COMPLEX_UNIT_PX, buttonFontSize);
                                button.setTextColor(0xff009688);
                                button.setLayoutParams(layoutParameters);
                                button.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        dialog.dismiss();
                                        session.handler.post(new TurnDispatchTask(session));
                                    }
                                });

                                // Not cancelable, so the dialog can be left only through one of
                                // its two buttons.
                                dialog.setCancelable(false);

                                // The view is measured before it is attached so that its width can
                                // size the window below. The dialog is shown only while
                                // session.active, but the window width is applied either way.
                                view.measure(0, 0);
                                dialog.setView(view);
                                if (session.active) {
                                    dialog.show();
                                }

                                // copyFrom starts from the dialog's current window attributes, so
                                // only the width changes: the measured view width plus
                                // widthMargin.
                                WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
                                layoutParams.copyFrom(dialog.getWindow().getAttributes());
                                layoutParams.width = view.getMeasuredWidth() + widthMargin;
                                dialog.getWindow().setAttributes(layoutParams);
                            } else {
                                // Still waiting but under the threshold: poll again and keep the
                                // count.
                                checkDisconnect();
                            }
                        } else {
                            // Any non-waiting poll restarts the count, so only an unbroken run of
                            // waiting polls leads to the dialog.
                            retryCount = 0;
                            checkDisconnect();
                        }
                    }
                }, 800);
            } else {
                // The game is not active or the renderer is busy: poll again and restart the count.
                GameHost.this.handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        retryCount = 0;
                        checkDisconnect();
                    }
                }, 800);
            }
            }
        });
    }


    /**
     * The list reference itself is queued, so changes the caller makes before the GL thread runs
     * PositionSet are seen by the animation.
     */
    public void queueMoves(List<int[]> moves, int index) {
        this.surfaceView.queueEvent(new PositionSet(this, moves, index));
    }


    /**
     * Clears every touch mode flag and hasMoved on the calling thread, then queues a BoardReset.
     * BoardResetRetry calls this again from the main thread while the renderer is busy, which
     * repeats the flag clearing and the copying.
     */
    public void resetBoard(int[] player, int[] opponent, String[] names, int[] dice, boolean playerTurn,
                           int value1, int value2) {

        touchHandler.hasMoved = false;
        touchHandler.actionMode = false;
        touchHandler.pointMode = false;
        touchHandler.diceMode = false;
        touchHandler.cubeMode = false;
        touchHandler.moveMode = false;
        touchHandler.resignMode = false;
        touchHandler.rollMode = false;
        touchHandler.offerMode = false;

        // Private copies let the caller reuse its arrays after this returns. Both count arrays are
        // copied with player's length, so opponent must be at least as long, and BoardReset needs
        // at least 26 entries. Only the first two names and dice are kept.
        final int[] savedPlayer = new int[player.length];
        final int[] savedOpponent = new int[player.length];
        for (int i = 0; i < player.length; i++) {
            savedPlayer[i] = player[i];
            savedOpponent[i] = opponent[i];
        }

        final String[] savedNames = new String[] {names[0], names[1]};
        final int[] savedDice = new int[] {dice[0], dice[1]};

        this.surfaceView.queueEvent(new BoardReset(this, savedPlayer, savedOpponent, savedNames, savedDice,
                playerTurn, value1, value2));
    }


    /**
     * Highlights the given points on the GL thread. Only a non-null, non-empty set also clears
     * boardReady and opens touch input; null or empty is just passed to highlightPoints. The set
     * is queued as is, not copied.
     */
    public void applyHoldSelection(final Set<Integer> points) {
        this.surfaceView.queueEvent(new Runnable() {
            @Override
            public void run() {
                renderer.highlightPoints(points);
                if (points != null && !points.isEmpty()) {
                    renderer.boardReady = false;
                    awaitingInput = true;
                }
            }
        });
    }


    /**
     * Calls placeChecker with its third flag true directly on the GL thread, without waiting for
     * the renderer to be idle.
     */
    public void applyDieMove(final int oldPosition, final int newPosition) {
        this.surfaceView.queueEvent(new Runnable() {
            @Override
            public void run() {
                renderer.placeChecker(oldPosition, newPosition, true);
            }
        });
    }


    /**
     * The arguments are reordered for DoubleAction: opponentOffers becomes showDialog, name
     * becomes message and remoteTurn becomes remote.
     */
    public void setDoubleOffer(boolean opponentOffers, String name, boolean remoteTurn) {
        this.surfaceView.queueEvent(new DoubleAction(this, remoteTurn, opponentOffers, name));
    }


    /**
     * ResultAction defers only the show case, until the renderer is ready, idle and past the
     * overlay delay.
     */
    public void setTurnMessage(boolean turnChange, String name, int direction) {
        surfaceView.queueEvent(new ResultAction(this, turnChange, name, direction));
    }


    /**
     * remoteTurn becomes ModeToggle's moved flag, which ModeToggle copies into
     * touchHandler.hasMoved when enabling.
     */
    public void setRolling(boolean roll, boolean remoteTurn) {
        this.surfaceView.queueEvent(new ModeToggle(this, roll, remoteTurn));
    }


    /**
     * remoteMove becomes DiceRoll's playerDie. True animates die 1 and leaves roll mode; false
     * animates die 2 and reopens session interaction.
     */
    public void setDiceValue(boolean remoteMove, int value) {
        this.surfaceView.queueEvent(new DiceRoll(this, remoteMove, value));
    }


    /**
     * Copies the first two dice so the caller's array may change after queuing; diceValues must
     * hold at least two values.
     */
    public void setDiceSet(boolean remoteTurn, int[] diceValues) {
        final int[] savedValues = new int[] {diceValues[0], diceValues[1]};
        this.surfaceView.queueEvent(new MoveApply(this, remoteTurn, savedValues));
    }


    /**
     * turnChange becomes GameStateAction's show flag and offer becomes its flag. The first two
     * dice are always copied, so diceValues must hold two values even when hiding.
     */
    public void setGameState(boolean turnChange, boolean offer, String name, int value1, int value2,
                             int[] diceValues) {
        final int[] savedDice = new int[] {diceValues[0], diceValues[1]};
        surfaceView.queueEvent(new GameStateAction(this, turnChange, offer, name, value1, value2, savedDice));
    }


    /**
     * Wires the view stack: a main-looper handler for retries, a GL surface view whose renderer
     * gets this host, and the touch listener. The renderer also gets the match length, doubling
     * setting, piece colour and side.
     */
    public GameHost(GameSession session, Activity activity, int length, boolean doublingEnabled, int pieceColor, int side) {
        this.session = session;
        this.activity = activity;
        this.side = side;
        this.pieceColor = pieceColor;
        this.matchLength = length;
        this.doublingEnabled = doublingEnabled;
        this.handler = new Handler(Looper.getMainLooper());


        this.gameFrame = activity.findViewById(R.id.gameFrameLayout);
        this.surfaceView = new GLSurfaceView(this.activity);
        // An OpenGL ES 2.0 context is requested before setRenderer, the order GLSurfaceView
        // enforces. setPreserveEGLContextOnPause asks it to keep the context, and with it the
        // renderer's textures, across a pause when the device allows.
        this.surfaceView.setEGLContextClientVersion(2);
        this.renderer = new HostBoardRenderer(activity, this, length, doublingEnabled, pieceColor, this.side);
        this.surfaceView.setRenderer(this.renderer);
        this.surfaceView.setPreserveEGLContextOnPause(true);
        // The game frame's old children are removed first. The surface view is then added with -1,
        // -1, which is MATCH_PARENT in both directions, so it fills the frame.
        this.gameFrame.removeAllViews();
        this.gameFrame.addView(this.surfaceView, new FrameLayout.LayoutParams(-1, -1));
        this.touchHandler = new TouchHandler();
        this.surfaceView.setOnTouchListener(this.touchHandler);
    }


    /**
     * Touch listener whose mode flags choose which control a touch drives. The flags are checked
     * in a fixed order: actionMode, pointMode, diceMode, cubeMode, moveMode, resignMode, rollMode,
     * offerMode. Only the first true one is handled. With none set, the board buttons and point
     * selection apply. resetBoard clears all of them.
     */
    public class TouchHandler implements View.OnTouchListener {


        /**
         * Id of the pointer that began the current gesture; -1 until the first ACTION_DOWN.
         */
        public int      activePointerId = -1;
        /**
         * Written by several releases and by ModeToggle. The doubling-cube branch acts only while
         * it is true.
         */
        public boolean  hasMoved = false;

        public boolean  actionMode = false;
        public boolean  pointMode = false;
        public boolean  diceMode = false;
        public boolean  cubeMode = false;
        public boolean  moveMode = false;
        public boolean  resignMode = false;
        public boolean  rollMode = false;
        public boolean  offerMode = false;

        final GameHost host() {
            return GameHost.this;
        }


        @Override
        public boolean onTouch(View view, MotionEvent event) {
            // A null event is the only case that returns false. Every other event, even one that
            // is ignored, returns true, so the view keeps delivering the gesture.
            if (event == null) {
                return false;
            }

            int index = event.getActionIndex();
            float eventX = event.getX(index);
            float eventY = event.getY(index);

            // Pixels become GL coordinates: x maps to -1..1 and is scaled by the aspect ratio, and
            // y maps to -1..1 and is flipped so that up is positive. Example: on a 1000x600 view
            // with aspect 1.6, a touch at (750, 150) gives openGlX 0.5, scaledX 0.8 and openGlY
            // 0.5.
            float openGlX = 2 * (eventX / surfaceView.getWidth()) - 1;
            float scaledX = openGlX * renderer.aspect;

            float openGlY = 2 * (eventY / surfaceView.getHeight()) - 1;
            openGlY *= -1;

            final int action = event.getActionMasked();

            if (action == MotionEvent.ACTION_DOWN) {
                activePointerId = event.getPointerId(event.getActionIndex());
            }

            // Only the pointer that started the gesture is followed; events whose action pointer
            // is another finger are swallowed. A second finger going down never takes over,
            // because activePointerId changes only on ACTION_DOWN.
            if (event.getPointerId(event.getActionIndex()) != activePointerId) {
                return true;
            }

            // Effectively final copies for the queued runnable. The unscaled x is kept for
            // BoardLayout.findPoint.
            final float finalOpenGlX = scaledX;
            final float finalOpenGlY = openGlY;
            final float unscaledX = openGlX;

            // All state changes run on the GL thread, in event order, alongside the other queued
            // actions.
            surfaceView.queueEvent(new Runnable() {
                @Override
                public void run() {
                    // Touches are dropped while input is closed or a move is running; nothing
                    // dropped is replayed later.
                    if (!awaitingInput || session.isMoving) {
                        return;
                    }

                    // clean up previous highlights
                    if (!renderer.dialogShown) {
                        // These resets run before the mode code on every event, so a pressed tint
                        // lasts only while the finger stays over its button.
                        if (renderer.checkerSprite != null) {
                            renderer.checkerSprite.color = GlColors.WHITE;
                        }

                        if (renderer.doubleSprite.color != null) {
                            renderer.doubleSprite.color = GlColors.WHITE;
                        }

                        // Undo is re-enabled only while session.headIsRoll() is true. Resign is
                        // white only in phases 1 to 6 and when not animating; otherwise both show
                        // DISABLED.
                        if (renderer.undoSprite != null) {
                            if (session.headIsRoll()) {
                                host().renderer.undoSprite.color = GlColors.WHITE;
                            } else {
                                host().renderer.undoSprite.color = GlColors.DISABLED;
                            }
                        }

                        if (host().renderer.resignSprite.color != null) {
                            if (!host().renderer.resignAnimating) {
                                switch (host().session.gamePhase) {
                                    case 1:
                                    case 2:
                                    case 3:
                                    case 4:
                                    case 5:
                                    case 6:
                                        host().renderer.resignSprite.color = GlColors.WHITE;
                                        break;
                                    default:
                                        host().renderer.resignSprite.color = GlColors.DISABLED;
                                        break;
                                }
                            } else {
                                host().renderer.resignSprite.color = GlColors.DISABLED;
                            }
                        }
                    }

                    // actionMode: any release dismisses the message dialog and sets hasMoved, and
                    // input stays open.
                    if (actionMode) {
                        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_POINTER_UP) {
                            host().renderer.showMessageDialog(false, null, null);
                            hasMoved = true;
                        }
                    } else if (pointMode) {
                        // pointMode: a press tints the button under the finger. A release on
                        // accept closes input, hides the cube, sends message 5 and calls
                        // placeChecker(2 * cubeValue, 2, true); with cubeValue 2 that is
                        // placeChecker(4, 2, true). A release on the gammon button only hides the
                        // cube and sets hasMoved.
                        host().renderer.optionSprite1.color = GlColors.WHITE;
                        host().renderer.rejectButtonSprite.color = GlColors.WHITE;

                        // test for highlights
                        switch (action) {
                            case MotionEvent.ACTION_DOWN:
                            case MotionEvent.ACTION_POINTER_DOWN:
                            case MotionEvent.ACTION_MOVE:
                                if (host().renderer.isOverAcceptButton(finalOpenGlX, finalOpenGlY)) {
                                    host().renderer.optionSprite1.color = GlColors.PRESSED_TINT;
                                } else if (host().renderer.isOverGammonButton(finalOpenGlX, finalOpenGlY)) {
                                    host().renderer.rejectButtonSprite.color = GlColors.PRESSED_TINT;
                                }
                                break;
                        }

                        // test for selections
                        switch (action) {
                            case MotionEvent.ACTION_UP:
                            case MotionEvent.ACTION_POINTER_UP:
                                if (host().renderer.isOverAcceptButton(finalOpenGlX, finalOpenGlY)) {
                                    awaitingInput = false;
                                    host().renderer.resignSprite.color = GlColors.DISABLED;
                                    host().renderer.setCubeVisible(false);
                                    host().session.sendMessage(new Message(5, null, null));
                                    host().renderer.placeChecker(2 * host().session.cubeValue, 2, true);
                                } else if (host().renderer.isOverGammonButton(finalOpenGlX, finalOpenGlY)) {
                                    host().renderer.setCubeVisible(false);
                                    hasMoved = true;
                                }
                                break;
                        }
                    } else if (diceMode) {
                        // diceMode has three buttons. Accept sends message 6 with {1} and calls
                        // placeChecker(2 * cubeValue, 4, true). Reject sends message 6 with {0}
                        // and calls placeChecker(64, 1, true). Both close input and hide the dice
                        // panel. Cancel keeps input open, hides the panel and its highlight, and
                        // shows checkerSprite again at offBoardPos.
                        host().renderer.optionSprite1.color = GlColors.WHITE;
                        host().renderer.optionSprite2.color = GlColors.WHITE;
                        host().renderer.optionSprite3.color = GlColors.WHITE;

                        // test for highlights
                        switch (action) {
                            case MotionEvent.ACTION_DOWN:
                            case MotionEvent.ACTION_POINTER_DOWN:
                            case MotionEvent.ACTION_MOVE:
                                if (host().renderer.isOverAcceptButton(finalOpenGlX, finalOpenGlY)) {
                                    host().renderer.optionSprite1.color = GlColors.PRESSED_TINT;
                                } else if (host().renderer.isOverRejectButton(finalOpenGlX, finalOpenGlY)) {
                                    host().renderer.optionSprite2.color = GlColors.PRESSED_TINT;
                                } else if (host().renderer.isOverCancelButton(finalOpenGlX, finalOpenGlY)) {
                                    host().renderer.optionSprite3.color = GlColors.PRESSED_TINT;
                                }
                                break;
                        }

                        // test for selections
                        switch (action) {
                            case MotionEvent.ACTION_UP:
                            case MotionEvent.ACTION_POINTER_UP:
                                if (host().renderer.isOverAcceptButton(finalOpenGlX, finalOpenGlY)) {
                                    host().session.sendMessage(new Message(6, null, new int[] {1}));
                                    awaitingInput = false;
                                    host().renderer.setDiceVisible(false, null);
                                    host().renderer.placeChecker(2 * host().session.cubeValue, 4, true);
                                } else if (host().renderer.isOverRejectButton(finalOpenGlX, finalOpenGlY)) {
                                    host().session.sendMessage(new Message(6, null, new int[] {0}));
                                    awaitingInput = false;
                                    host().renderer.setDiceVisible(false, null);
                                    host().renderer.placeChecker(64, 1, true);
                                } else if (host().renderer.isOverCancelButton(finalOpenGlX, finalOpenGlY)) {
                                    host().renderer.setDiceVisible(false, null);
                                    host().renderer.setDiceHighlight(false, false, null, null);
                                    host().renderer.checkerSprite.position = host().renderer.offBoardPos;
                                    host().renderer.checkerSprite.visible = true;
                                }
                                break;
                        }
                    } else if (cubeMode) {
                        // cubeMode: any release closes the double response dialog. If
                        // renderer.doubleAccepted, doubleSprite is shown and input reopens with
                        // hasMoved set. Otherwise session.beginTurn(false) takes over and input
                        // stays closed.
                        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_POINTER_UP) {
                            awaitingInput = false;
                            host().renderer.showDoubleResponseDialog(false, null, false);
                            if (host().renderer.doubleAccepted) {
                                host().renderer.doubleSprite.visible = true;
                                hasMoved = true;
                                awaitingInput = true;
                            } else {
                                host().session.beginTurn(false);
                            }
                        }
                    } else if (moveMode) {
                        // moveMode: on each press or move, hintPoint is reset to -1 and then set
                        // to 1, 2 or 3 for the slot under the finger, so sliding off all slots
                        // clears the hint.
                        host().renderer.acceptButtonSprite.color = GlColors.WHITE;
                        host().renderer.rejectButtonSprite.color = GlColors.WHITE;

                        // test for highlights
                        switch (action) {
                            case MotionEvent.ACTION_DOWN:
                            case MotionEvent.ACTION_POINTER_DOWN:
                            case MotionEvent.ACTION_MOVE:
                                host().renderer.hintPoint = -1;

                                if (host().renderer.isOverSlotOne(finalOpenGlX, finalOpenGlY)) {
                                    host().renderer.hintPoint = 1;
                                } else if (host().renderer.isOverSlotTwo(finalOpenGlX, finalOpenGlY)) {
                                    host().renderer.hintPoint = 2;
                                } else if (host().renderer.isOverSlotThree(finalOpenGlX, finalOpenGlY)) {
                                    host().renderer.hintPoint = 3;
                                } else if (host().renderer.isOverGammonChoice(finalOpenGlX, finalOpenGlY)) {
                                    host().renderer.acceptButtonSprite.color = GlColors.PRESSED_TINT;
                                } else if (host().renderer.isOverGammonButton(finalOpenGlX, finalOpenGlY)) {
                                    host().renderer.rejectButtonSprite.color = GlColors.PRESSED_TINT;
                                }
                                break;
                        }

                        // test for selections
                        switch (action) {
                            case MotionEvent.ACTION_UP:
                            case MotionEvent.ACTION_POINTER_UP:
                                // A release on a slot only records ringIndex 1 to 3 and keeps
                                // input open, so the choice can still change before the gammon
                                // choice commits it.
                                host().renderer.hintPoint = -1;

                                if (host().renderer.isOverSlotOne(finalOpenGlX, finalOpenGlY)) {
                                    host().renderer.ringIndex = 1;
                                } else if (host().renderer.isOverSlotTwo(finalOpenGlX, finalOpenGlY)) {
                                    host().renderer.ringIndex = 2;
                                } else if (host().renderer.isOverSlotThree(finalOpenGlX, finalOpenGlY)) {
                                    host().renderer.ringIndex = 3;
                                } else if (host().renderer.isOverGammonChoice(finalOpenGlX, finalOpenGlY)) {
                                    // Commits ringIndex: sends message 7, waits for a roll in
                                    // phase 11, and runs StartMoveTask locally only on the
                                    // hosting side.
                                    awaitingInput = false;
                                    host().renderer.resignSprite.color = GlColors.DISABLED;
                                    host().renderer.setCubeState(false);
                                    GameSession gameSession = host().session;
                                    int choice = host().renderer.ringIndex;
                                    gameSession.gameNumber = choice;
                                    gameSession.sendMessage(new Message(7, null, new int[] {choice}));
                                    // gameNumber, boardReady and phase 11 are all set before
                                    // StartMoveTask is posted, so they are in place when it runs.
                                    gameSession.view.renderer.boardReady = true;
                                    gameSession.gamePhase = 11;
                                    if (gameSession.pendingRoll) {
                                        gameSession.handler.post(new StartMoveTask(gameSession, choice));
                                    }
                                } else if (host().renderer.isOverGammonButton(finalOpenGlX, finalOpenGlY)) {
                                    // The gammon button resets the choice to 1 and turns the cube
                                    // state off. With doubleSprite shown it only sets hasMoved;
                                    // otherwise legal moves are highlighted and the phase becomes
                                    // 5.
                                    host().renderer.ringIndex = 1;
                                    host().renderer.setCubeState(false);
                                    if (host().renderer.doubleSprite.visible) {
                                        hasMoved = true;
                                    } else {
                                        host().renderer.highlightPoints(host().session.legalMoves);
                                        host().session.gamePhase = 5;
                                    }
                                }
                                break;
                        }
                    } else if (resignMode) {
                        // resignMode: presses tint one of the three option buttons.
                        host().renderer.optionSprite1.color = GlColors.WHITE;
                        host().renderer.optionSprite2.color = GlColors.WHITE;
                        host().renderer.optionSprite3.color = GlColors.WHITE;

                        // test for highlights
                        switch (action) {
                            case MotionEvent.ACTION_DOWN:
                            case MotionEvent.ACTION_POINTER_DOWN:
                            case MotionEvent.ACTION_MOVE:
                                if (host().renderer.isOverAcceptButton(finalOpenGlX, finalOpenGlY)) {
                                    host().renderer.optionSprite1.color = GlColors.PRESSED_TINT;
                                } else if (host().renderer.isOverRejectButton(finalOpenGlX, finalOpenGlY)) {
                                    host().renderer.optionSprite2.color = GlColors.PRESSED_TINT;
                                } else if (host().renderer.isOverCancelButton(finalOpenGlX, finalOpenGlY)) {
                                    host().renderer.optionSprite3.color = GlColors.PRESSED_TINT;
                                }
                                break;
                        }

                        // test for selections
                        switch (action) {
                            case MotionEvent.ACTION_UP:
                            case MotionEvent.ACTION_POINTER_UP:
                                // Accept and reject both end input and hand the answer to
                                // RollTask on the session's handler.
                                if (host().renderer.isOverAcceptButton(finalOpenGlX, finalOpenGlY)) {
                                    awaitingInput = false;
                                    host().renderer.setTurnMessage(false, null, -1);
                                    host().session.handler.post(new RollTask(host().session, true));
                                } else if (host().renderer.isOverRejectButton(finalOpenGlX, finalOpenGlY)) {
                                    awaitingInput = false;
                                    host().renderer.setTurnMessage(false, null, -1);
                                    host().session.handler.post(new RollTask(host().session, false));
                                } else if (host().renderer.isOverCancelButton(finalOpenGlX, finalOpenGlY)) {
                                    // Cancel keeps input open and shows checkerSprite again: at
                                    // barPos after clearing a dice highlight, at offBoardPos when
                                    // die 1 is visible, and at barPos otherwise.
                                    host().renderer.setTurnMessage(false, null, -1);
                                    if (host().renderer.highlightDice) {
                                        host().renderer.setDiceHighlight(false, false, null, null);
                                        host().renderer.checkerSprite.position = host().renderer.barPos;
                                    } else if (host().renderer.die1Sprite.visible) {
                                        host().renderer.checkerSprite.position = host().renderer.offBoardPos;
                                    } else {
                                        host().renderer.checkerSprite.position = host().renderer.barPos;
                                    }
                                    host().renderer.checkerSprite.visible = true;
                                }
                                break;
                        }
                    } else if (rollMode) {
                        // remoteTurn here is GameHost.remoteTurn, last set by DoubleAction.
                        // Remote: the ring choice is submitted. Local with the point button
                        // selected: phase 2 if die2Sprite is visible, else 1 before
                        // the roll, else 4. Local otherwise: movable points are highlighted and
                        // the phase becomes 5. Input and interaction are then reopened.
                        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_POINTER_UP) {
                            awaitingInput = false;
                            host().renderer.setDoubleOffer(false, null, false);
                            if (remoteTurn) {
                                host().session.applyMoveResult(host().renderer.ringIndex);
                            } else {
                                if (host().renderer.doubleSprite.visible) {
                                    touchHandler.hasMoved = true;
                                    if (host().renderer.die2Sprite.visible) {
                                        host().session.gamePhase = 2;
                                    } else if (host().session.isSingleMove) {
                                        host().session.gamePhase = 1;
                                    } else {
                                        host().session.gamePhase = 4;
                                    }
                                } else {
                                    host().renderer.highlightPoints(host().session.legalMoves);
                                    host().session.gamePhase = 5;
                                }
                                awaitingInput = true;
                                host().session.canInteract = true;
                            }
                        }
                    } else if (offerMode) {
                        // Any release hides the game-state panel and posts MoveStartTask.
                        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_POINTER_UP) {
                            awaitingInput = false;
                            host().renderer.setGameState(false, false, null, -1, -1, null);
                            host().session.handler.post(new MoveStartTask(host().session));
                        }
                    } else {
                        // board buttons, then point selection
                        HostBoardRenderer.Sprite checkerSprite = renderer.checkerSprite;
                        // While checkerSprite is visible it blocks the rest of the board: each
                        // touch is either handled inside its box or ignored by the return below.
                        // The box is ±0.28 in scaled x and ±0.14 in y, so a sprite at (0.5, -0.2)
                        // spans x 0.22 to 0.78 and y -0.34 to -0.06.
                        if (checkerSprite != null && checkerSprite.visible) {
                            if (checkerSprite.texture != null && checkerSprite.position != null
                                    && Math.abs(finalOpenGlX - checkerSprite.position[0]) < 0.28f
                                    && Math.abs(finalOpenGlY - renderer.checkerSprite.position[1]) < 0.14f) {
                                if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_POINTER_DOWN
                                        || action == MotionEvent.ACTION_MOVE) {
                                    renderer.checkerSprite.color = GlColors.PRESSED_TINT;
                                }
                                if (action != MotionEvent.ACTION_UP && action != MotionEvent.ACTION_POINTER_UP) {
                                    return;
                                }
                                // On release the sprite hides and dialogArgs decides what comes
                                // back. 1 in slot 0 reopens the dice panel with the opponent's
                                // name; any other value reopens the turn message, with slot 1 as
                                // its direction. Input stays open in both cases.
                                renderer.checkerSprite.visible = false;
                                int[] hiddenDialog = renderer.dialogArgs;
                                if (hiddenDialog[0] == 1) {
                                    renderer.setDiceVisible(true, session.playerNames[1]);
                                    return;
                                }
                                renderer.setTurnMessage(true, session.playerNames[1], hiddenDialog[1]);
                            }
                            return;
                        }

                        HostBoardRenderer.Sprite pointSprite = renderer.doubleSprite;
                        HostBoardRenderer.Sprite doneSprite = renderer.undoSprite;
                        HostBoardRenderer.Sprite cubeSprite = renderer.resignSprite;
                        HostBoardRenderer.Sprite doublingSprite = renderer.doublingCubeSprite;
                        // Same hit box as checkerSprite. A release always clears isSingleMove. In
                        // phase 4 it moves to phase 5, sends message 4 and plays the stored dice.
                        // In any other phase it waits for a roll, moves phase 1 to 3, sends
                        // message 3 and shows dice[0].
                        if ((checkerSprite == null || !checkerSprite.visible) && pointSprite != null
                                && pointSprite.texture != null && pointSprite.position != null && pointSprite.visible
                                && Math.abs(finalOpenGlX - pointSprite.position[0]) < 0.28f
                                && Math.abs(finalOpenGlY - renderer.doubleSprite.position[1]) < 0.14f) {
                            if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_POINTER_DOWN
                                    || action == MotionEvent.ACTION_MOVE) {
                                renderer.doubleSprite.color = GlColors.PRESSED_TINT;
                            }
                            if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_POINTER_UP) {
                                awaitingInput = false;
                                int phase = session.gamePhase;
                                // The resign button is greyed in every phase except 4.
                                if (phase != 4) {
                                    renderer.resignSprite.color = GlColors.DISABLED;
                                }
                                renderer.doubleSprite.visible = false;
                                session.isSingleMove = false;
                                if (phase == 4) {
                                    session.gamePhase = 5;
                                    session.sendMessage(new Message(4, null, null));
                                    session.view.setDiceSet(true, session.dice);
                                } else {
                                    session.view.renderer.boardReady = true;
                                    if (phase == 1) {
                                        session.gamePhase = 3;
                                    }
                                    session.sendMessage(new Message(3, null, null));
                                    session.view.setDiceValue(true, session.dice[0]);
                                }
                            }
                        } else if (doneSprite != null && doneSprite.texture != null && doneSprite.position != null
                                && doneSprite.color[3] > 0.95f
                                && Math.abs(finalOpenGlX - doneSprite.position[0]) < renderer.pieceSize / 2.0f
                                && Math.abs(finalOpenGlY - renderer.undoSprite.position[1]) < renderer.pieceSize / 2.0f) {
                            // Undo is hit only when its alpha is above 0.95 and the touch is
                            // within half a pieceSize of its centre, and it acts only while
                            // session.headIsRoll(). While resignAnimating, even a press stops the
                            // animation and calls session.applyOpponentMove. Otherwise a press
                            // tints and a release clears the move hints first. Both paths close
                            // input and grey the button.
                            if (session.headIsRoll()) {
                                if (renderer.resignAnimating) {
                                    if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_POINTER_DOWN
                                            || action == MotionEvent.ACTION_MOVE) {
                                        awaitingInput = false;
                                        renderer.resignAnimating = false;
                                        renderer.undoSprite.color = GlColors.DISABLED;
                                        session.applyOpponentMove();
                                    }
                                } else {
                                    if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_POINTER_DOWN
                                            || action == MotionEvent.ACTION_MOVE) {
                                        renderer.undoSprite.color = GlColors.PRESSED_TINT;
                                    }
                                    if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_POINTER_UP) {
                                        awaitingInput = false;
                                        renderer.showPossibleMoves(-1, null);
                                        renderer.undoSprite.color = GlColors.DISABLED;
                                        session.applyOpponentMove();
                                    }
                                }
                            }
                        } else if (cubeSprite != null && cubeSprite.texture != null && cubeSprite.position != null
                                && cubeSprite.color[3] > 0.95f && !renderer.resignAnimating
                                && Math.abs(finalOpenGlX - cubeSprite.position[0]) < renderer.pieceSize / 2.0f
                                && Math.abs(finalOpenGlY - renderer.resignSprite.position[1]) < renderer.pieceSize / 2.0f) {
                            // Resign uses the same alpha and size test and needs no running resign
                            // animation. A release clears point highlights and move hints and
                            // turns the cube state on, leaving input open.
                            if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_POINTER_DOWN
                                    || action == MotionEvent.ACTION_MOVE) {
                                renderer.resignSprite.color = GlColors.PRESSED_TINT;
                            }
                            if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_POINTER_UP) {
                                renderer.highlightPoints(null);
                                renderer.showPossibleMoves(-1, null);
                                renderer.setCubeState(true);
                            }
                        } else if (renderer.controller.session.doublingEnabled && renderer.interactive && doublingSprite != null
                                && doublingSprite.texture != null && doublingSprite.position != null
                                && (BoardLayout.isNear(doublingSprite.position, renderer.point1Pos)
                                || BoardLayout.isNear(renderer.doublingCubeSprite.position, renderer.point4Pos))
                                && Math.abs(finalOpenGlX - renderer.doublingCubeSprite.position[0]) < renderer.cubeSize / 2.0f
                                && Math.abs(finalOpenGlY - renderer.doublingCubeSprite.position[1]) < renderer.cubeSize / 2.0f) {
                            // The doubling cube reacts only to a release after hasMoved is set,
                            // and only when the cube sits near point1Pos or point4Pos. A press on
                            // it does nothing and does not fall through to point selection.
                            // canOfferDouble decides between offering and explaining.
                            if (hasMoved && (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_POINTER_UP)) {
                                if (session.canOfferDouble()) {
                                    awaitingInput = false;
                                    renderer.setCubeVisible(true);
                                } else {
                                    // Two checks pick the explanation. In a 7-point match, an
                                    // opponent on 6 without matchPoint gives the Crawford message.
                                    // Otherwise, points[0] 5 plus cubeValue 2 reaches 7 and gives
                                    // the no-need message. If neither holds, nothing is shown.
                                    if (!session.matchPoint && session.points[1] == matchLength - 1) {
                                        renderer.showMessageDialog(true, "You cannot double!",
                                                "Because of Crawford rule, you cannot double this round!");
                                    } else if (session.points[0] + session.cubeValue >= matchLength) {
                                        renderer.showMessageDialog(true, "You do not need to double!",
                                                "If you win this round, you will win the match!");
                                    }
                                }
                            }
                        } else if (!renderer.resignAnimating) {
                            // Any other release picks a point. findPoint gets the unscaled x, unlike
                            // the hit tests above. Input stays closed until the session reopens
                            // it.
                            if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_POINTER_UP) {
                                awaitingInput = false;
                                int point = BoardLayout.findPoint(side, new float[] {unscaledX, finalOpenGlY});
                                // MoveSelectTask runs on the session's handler, not on the GL
                                // thread.
                                session.handler.post(new MoveSelectTask(session, point));
                            }
                        }
                    }
                }
            });

            return true;
        }

    }


}
