/*
 * Handles the board screen of a match against the CPU. Touches arrive on the UI thread, are turned
 * into GL coordinates and queued to the GL thread, where handle picks one branch by which dialog
 * flag is set, or else by button hit-tests, then calls the renderer or posts a task to
 * engine.handler. Most engine-driven updates go through whenReady: each change is added in call
 * order to the waiting list and retried from the main looper until it is first and the renderer
 * allows it. inputEnabled is cleared before work goes to the engine, and showRollButton,
 * highlightCells or a dialog turn it back on.
 */
package app.zalnovio.board;

import android.app.Activity;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.altelix.bbackgammon.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import app.coeffs.BoardLayout;
import app.graphics.Checker;
import app.graphics.GlColors;

// ---------------------------------------------------------------------------
// GamePresenter — the screen of the match against the CPU: owns the GL surface
// and touch handler, interprets touches, and forwards the engine's state
// updates to the renderer on the GL thread.
// ---------------------------------------------------------------------------

public class GamePresenter {
    public GameEngine engine;
    public Activity activity;
    /**
     * Bound to the main looper. Retries of renderer updates and the match-end dialog run here.
     */
    public Handler mainHandler;
    public FrameLayout container;
    public GLSurfaceView surfaceView;
    public BoardRenderer renderer;
    public TouchHandler touchHandler;
    /** Which dialog the renderer shows; each flag gates a different touch branch. */
    public Dialogs dialogs = new Dialogs();
    /** True while touches are handled (the renderer sets it when a dialog opens). */
    public boolean inputEnabled = false;
    /** Set with the CPU's answer to a resignation; a release on that answer then scores it. */
    public boolean resignAccepted = false;
    /** Changes asked through whenReady that have not run yet, oldest first; the GL thread alone uses it. */
    public List<Runnable> waiting = new ArrayList<>();

    /**
     * handle tests these flags in a fixed order (message, double confirm, double offer, double
     * result, resign choices, resign result, resign offer, round result), so if two were set only
     * the first would get touches.
     */
    public static class Dialogs {
        public boolean doubleResultOpen, doubleOfferOpen, doubleConfirmOpen, messageOpen;
        public boolean resignResultOpen, resignOfferOpen, resignChoicesOpen, roundResultOpen;
    }

    // Touch dispatcher for all in-game board interactions.
    public class TouchHandler implements View.OnTouchListener {
        /** Id of the pointer that began the current gesture; other fingers are dropped. */
        public int pointerId = -1;
        /** The doubling-cube tap is only accepted while this is true. */
        public boolean cubeArmed = false;

        /**
         * Runs on the UI thread and returns true for every non-null event, so the view never
         * passes touches on. The real handling is deferred to the GL thread.
         */
        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            if (motionEvent == null) {
                return false;
            }
            // GL coordinates: x and y in -1..1; buttons are hit-tested with the aspect-scaled x,
            // board points with the unscaled x.
            final float x = ((motionEvent.getX(motionEvent.getActionIndex()) / surfaceView.getWidth()) * 2.0F) - 1.0F;
            // The y axis is flipped so the top of the view is +1: a touch at a quarter of the
            // height gives -((0.25 * 2) - 1) = 0.5, and for x, three quarters of the width gives
            // 0.5.
            final float y = -(((motionEvent.getY(motionEvent.getActionIndex()) / surfaceView.getHeight()) * 2.0F) - 1.0F);
            // Masked actions used below: 0 down, 1 up, 2 move, 5 pointer down, 6 pointer up.
            final int action = motionEvent.getActionMasked();
            // Only a first-finger down (action 0) claims the gesture. Android pointer ids are
            // never negative, so before any down every event fails the check below.
            if (action == 0)
                pointerId = motionEvent.getPointerId(motionEvent.getActionIndex());
            // For a move event Android reports action index 0, so the first pointer in the event
            // is the one checked against pointerId.
            if (motionEvent.getPointerId(motionEvent.getActionIndex()) != pointerId)
                return true;

            // inputEnabled and engine.inputLock are read when the GL event runs, not when the
            // touch arrives, so a touch queued just before input was turned off is dropped.
            surfaceView.queueEvent(new Runnable() {
                @Override
                public void run() {
                    if (inputEnabled && !engine.inputLock) {
                        // px is x scaled by the aspect ratio and py is just y, so the board branch
                        // below still gets unscaled x.
                        handle(action, x, x * renderer.aspectRatio, y);
                    }
                }
            });
            return true;
        }

        /**
         * On the GL thread. An open dialog's buttons take the touch first; without one, a waiting
         * OK button, then roll, undo, resign, the cube and last the board.
         */
        public void handle(int action, float x, float px, float py) {
            // A move counts as a press, so a row in the resign chooser stays marked while the
            // finger slides. Actions 5 and 6 get here only for the tracked pointer.
            boolean press = action == 0 || action == 5 || action == 2;
            boolean release = action == 1 || action == 6;
            if (dialogs.messageOpen) {
                if (release) {
                    renderer.showMessageDialog(false, null, null);
                    // Closing the message re-arms the cube, because the messages come from a cube
                    // tap.
                    cubeArmed = true;
                }
            } else if (dialogs.doubleConfirmOpen) {
                // Confirming the human's own double: the cube goes to slot 2 (middle) at twice the
                // stake, and resign stays dimmed with input off until the engine answers.
                if (release && renderer.isOnLeftChoice(px, py)) {
                    inputEnabled = false;
                    renderer.resignButton.color = GlColors.DISABLED;
                    renderer.showDoubleConfirm(false);
                    renderer.placeDoublingCube(engine.currentStake * 2, 2, true);
                } else if (release && renderer.isOnNoButton(px, py)) {
                    renderer.showDoubleConfirm(false);
                    cubeArmed = true;
                }
            } else if (dialogs.doubleOfferOpen) {
                // Taking the CPU's double moves the cube to slot 4 (the human's side) at the
                // doubled value. Declining sends it to slot 1 with face 64. Both leave input off.
                if (release && renderer.isOnLeftChoice(px, py)) {
                    inputEnabled = false;
                    renderer.showDoubleOffer(false, null);
                    renderer.placeDoublingCube(engine.currentStake * 2, 4, true);
                } else if (release && renderer.isOnRightChoice(px, py)) {
                    inputEnabled = false;
                    renderer.showDoubleOffer(false, null);
                    renderer.placeDoublingCube(64, 1, true);
                } else if (release && renderer.isOnThirdChoice(px, py)) {
                    // Later: the offer waits behind the OK button.
                    renderer.showDoubleOffer(false, null);
                    // Hiding the dice and showing OK at homeOffset sends later touches to the OK
                    // branch below, which reopens the offer.
                    renderer.setDiceDisplay(false, false, null, null);
                    renderer.okButton.position = renderer.homeOffset;
                    renderer.okButton.visible = true;
                }
            } else if (dialogs.doubleResultOpen) {
                if (release) {
                    inputEnabled = false;
                    renderer.showDoubleResponse(false, null, false);
                    // After an accepted double the human keeps the turn, so roll, the cube and
                    // input come back here. A refusal goes to the engine with input left off.
                    if (renderer.doubleAccepted) {
                        renderer.rollButton.visible = true;
                        cubeArmed = true;
                        inputEnabled = true;
                    } else {
                        engine.handleDoubleResponse(false);
                    }
                }
            } else if (dialogs.resignChoicesOpen) {
                // Rows 1 to 3 are normal, gammon and triple; hovering marks a row, releasing
                // picks it, and yes offers it to the CPU.
                int row = renderer.isOnNormalRow(px, py) ? 1 : renderer.isOnGammonRow(px, py) ? 2 : renderer.isOnTripleRow(px, py) ? 3 : -1;
                renderer.selectedPoint = press ? row : -1;
                if (release && row != -1) {
                    // A release on a row only records the choice. Yes later hands pointerIndex to
                    // cpuAnswerResign.
                    renderer.pointerIndex = row;
                } else if (release && renderer.isOnYesButton(px, py)) {
                    inputEnabled = false;
                    renderer.resignButton.color = GlColors.DISABLED;
                    renderer.showResignChoices(false);
                    engine.cpuAnswerResign(renderer.pointerIndex);
                } else if (release && renderer.isOnNoButton(px, py)) {
                    // No resets the choice to 1 and restores the state the chooser interrupted.
                    // With the roll button showing, the cube is armed again. Otherwise the move in
                    // progress gets its legal sources highlighted again and engine.phase is set to
                    // 5.
                    renderer.pointerIndex = 1;
                    renderer.showResignChoices(false);
                    if (renderer.rollButton.visible) {
                        cubeArmed = true;
                    } else {
                        renderer.highlightPoints(engine.legalSources);
                        engine.phase = 5;
                    }
                }
            } else if (dialogs.resignResultOpen) {
                if (release)
                    surfaceView.queueEvent(new ScrollTask(GamePresenter.this));
            } else if (dialogs.resignOfferOpen) {
                // Left accepts and right declines, and the choice reaches the engine through
                // SettleTask on engine.handler. The third choice queues LayoutTransitionTask and
                // leaves input on.
                if (release && (renderer.isOnLeftChoice(px, py) || renderer.isOnRightChoice(px, py))) {
                    inputEnabled = false;
                    boolean accept = renderer.isOnLeftChoice(px, py);
                    renderer.showResignOffer(false, null, -1);
                    engine.handler.post(new SettleTask(engine, accept));
                } else if (release && renderer.isOnThirdChoice(px, py)) {
                    surfaceView.queueEvent(new LayoutTransitionTask(GamePresenter.this));
                }
            } else if (dialogs.roundResultOpen) {
                if (release)
                    surfaceView.queueEvent(new StartAnimTask(GamePresenter.this));
            } else if (renderer.okButton.visible) {
                // While a postponed offer waits, only its OK button reacts: it reopens the offer.
                if (release && Math.abs(px - renderer.okButton.position[0]) < 0.28F && Math.abs(py - renderer.okButton.position[1]) < 0.14F) {
                    renderer.okButton.visible = false;
                    // dialogValues[0] == 1 marks a postponed double offer. Any other value reopens
                    // the resign offer with the points in dialogValues[1].
                    if (renderer.dialogValues[0] == 1)
                        renderer.showDoubleOffer(true, engine.playerNames[1]);
                    else
                        renderer.showResignOffer(true, engine.playerNames[1], renderer.dialogValues[1]);
                }
            } else if (renderer.rollButton.visible && Math.abs(px - renderer.rollButton.position[0]) < 0.28F
                    && Math.abs(py - renderer.rollButton.position[1]) < 0.14F) {
                // Phase 4 rolls a turn's two dice, and phases 1 and 2 roll the human's opening die
                // with the spinner on. In any other phase the release only hides the button and
                // leaves input off.
                if (release) {
                    inputEnabled = false;
                    renderer.setRollAllowed(false, false);
                    if (engine.phase == 4) {
                        showRollDice(true, engine.dice);
                    } else if (engine.phase == 1 || engine.phase == 2) {
                        renderer.spinnerEnabled = true;
                        startDieRoll(true, engine.dice[0]);
                    }
                }
            } else if (renderer.undoButton.color[3] > 0.95F && Math.abs(px - renderer.undoButton.position[0]) < renderer.unitSize / 2.0F
                    && Math.abs(py - renderer.undoButton.position[1]) < renderer.unitSize / 2.0F) {
                // During the end-of-turn bar undo fires on press, before the bar runs out.
                if (engine.canModifyMove() && (renderer.spinnerActive ? press : release)) {
                    // Setting engine.inputLock makes the queued-touch check in onTouch drop every
                    // touch while ApplyMoveTask is pending.
                    inputEnabled = false;
                    renderer.spinnerActive = false;
                    renderer.undoButton.color = GlColors.DISABLED;
                    renderer.showLegalMoves(-1, null);
                    engine.inputLock = true;
                    engine.handler.post(new ApplyMoveTask(engine));
                }
            } else if (renderer.resignButton.color[3] > 0.95F && !renderer.spinnerActive
                    && Math.abs(px - renderer.resignButton.position[0]) < renderer.unitSize / 2.0F
                    && Math.abs(py - renderer.resignButton.position[1]) < renderer.unitSize / 2.0F) {
                if (release) {
                    // Highlights and legal-move markers are cleared first, so nothing from the
                    // board shows under the chooser.
                    renderer.highlightPoints(null);
                    renderer.showLegalMoves(-1, null);
                    renderer.showResignChoices(true);
                }
            } else if (renderer.doublingEnabled && renderer.doublingCube.faceIndex != -1
                    && (BoardLayout.isNear(renderer.doublingCube.position, renderer.doubleHomeSlot)
                    || BoardLayout.isNear(renderer.doublingCube.position, renderer.doubleAcceptSlot))
                    && Math.abs(px - renderer.doublingCube.position[0]) < renderer.cubeSize / 2.0F
                    && Math.abs(py - renderer.doublingCube.position[1]) < renderer.cubeSize / 2.0F) {
                if (cubeArmed && release) {
                    // When doubling is refused, a message explains it only in two cases. In the
                    // first, postCrawford is false and scores[1] is one below winningScore. In the
                    // second, the human would win anyway: with winningScore 5, scores[0] 3 and
                    // stake 2, 3 + 2 >= 5. In any other case the tap does nothing.
                    if (engine.isDoubleAllowed()) {
                        renderer.showDoubleConfirm(true);
                    } else if (!engine.postCrawford && engine.scores[1] == engine.winningScore - 1) {
                        renderer.showMessageDialog(true, "You cannot double!",
                                "Because of Crawford rule, you cannot double this round!");
                    } else if (engine.scores[0] + engine.currentStake >= engine.winningScore) {
                        renderer.showMessageDialog(true, "You do not need to double!",
                                "If you win this round, you will win the match!");
                    }
                }
            } else if (!renderer.spinnerActive && release) {
                // A tap on the board reports the point; input stays off until the engine answers.
                inputEnabled = false;
                // The point is found with the unscaled x and py, which equals y, and PickTask
                // carries it to the engine's handler.
                int point = BoardLayout.findPoint(renderer.boardOrientation, new float[] { x, py });
                engine.handler.post(new PickTask(engine, point));
            }
        }
    }

    /**
     * Builds views and a main-looper Handler, so it runs on the UI thread. colour and direction
     * go to the renderer as its side and board orientation.
     */
    public GamePresenter(GameEngine engine, Activity activity, int points, boolean doubling, int colour, int direction) {
        this.engine = engine;
        this.activity = activity;
        mainHandler = new Handler(Looper.getMainLooper());
        container = activity.findViewById(R.id.gameFrameLayout);
        surfaceView = new GLSurfaceView(activity);
        // Asks for an OpenGL ES 2 context, which the renderer must be built for.
        surfaceView.setEGLContextClientVersion(2);
        renderer = new BoardRenderer(activity, this, points, doubling, colour, direction);
        surfaceView.setRenderer(renderer);
        // Asks Android to keep the EGL context across a pause, so textures can survive a pause
        // when the device allows it.
        surfaceView.setPreserveEGLContextOnPause(true);
        // Any earlier surface in the frame is removed, so only this one receives touches.
        container.removeAllViews();
        // -1 is MATCH_PARENT on both axes, so the surface fills the frame.
        container.addView(surfaceView, new FrameLayout.LayoutParams(-1, -1));
        touchHandler = new TouchHandler();
        // The listener is attached last, because onTouch uses surfaceView, renderer and engine.
        surfaceView.setOnTouchListener(touchHandler);
    }

    /**
     * Runs change on the GL thread after every change asked before it, once the renderer is ready
     * and idle, and with noDialog while no dialog is open, with spaced once the last dialog frame
     * is 800 ms old.
     */
    public void whenReady(final boolean noDialog, final boolean spaced, final Runnable change) {
        // Both events go on the GL queue in order, so the add always runs before the first check,
        // and waiting keeps the order in which changes were asked. A change that never becomes
        // runnable holds back every later one.
        surfaceView.queueEvent(new Runnable() {
            @Override
            public void run() {
                waiting.add(change);
            }
        });
        runWhenReady(noDialog, spaced, change);
    }

    /** Retries every 20 ms from the main looper, as GameView's tasks do, until change is first and may run. */
    public void runWhenReady(final boolean noDialog, final boolean spaced, final Runnable change) {
        surfaceView.queueEvent(new Runnable() {
            @Override
            public void run() {
                // For example, a spaced change checked 500 ms after the last dialog frame fails
                // and is retried 20 ms later. Each retry goes from the main looper back onto the
                // GL queue.
                if (waiting.get(0) == change && renderer.surfaceReady && renderer.isIdle() && !(noDialog && renderer.dialogOpen)
                        && !(spaced && System.currentTimeMillis() - renderer.drawTime <= 800L)) {
                    // The change is removed before it runs, so the next waiting change can pass
                    // its next check.
                    waiting.remove(0);
                    change.run();
                } else {
                    mainHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            runWhenReady(noDialog, spaced, change);
                        }
                    }, 20L);
                }
            }
        });
    }

    /**
     * Lays out a new or restored game: checkers from the counts (index 0 borne off, 25 the bar,
     * the human's in upperPoints), names and scores, the cube at cubeSlot showing cubeFace.
     */
    public void setupGame(int[] humanCounts, int[] cpuCounts, String[] names, int[] scores, final boolean cubeShown, final int cubeFace, final int cubeSlot) {
        // Input and the cube tap are turned off at once on the calling thread, while the layout
        // itself waits its turn.
        inputEnabled = false;
        touchHandler.cubeArmed = false;
        // The arrays are cloned because the layout runs later, and the caller may change its
        // arrays in the meantime.
        final int[] human = humanCounts.clone();
        final int[] cpu = cpuCounts.clone();
        final String[] namesCopy = names.clone();
        final int[] scoresCopy = scores.clone();
        whenReady(false, false, new Runnable() {
            @Override
            public void run() {
                // When playerSide is 1 the human's checkers use the white textures and the CPU's
                // the black. Otherwise it is the reverse.
                boolean white = renderer.playerSide == 1;
                layoutPoints(renderer.upperPoints, human, true, white ? renderer.whitePieceTexture : renderer.blackPieceTexture,
                        white ? renderer.whitePieceStackTexture : renderer.blackPieceStackTexture);
                layoutPoints(renderer.lowerPoints, cpu, false, white ? renderer.blackPieceTexture : renderer.whitePieceTexture,
                        white ? renderer.blackPieceStackTexture : renderer.whitePieceStackTexture);
                renderer.showScores(namesCopy, scoresCopy);
                renderer.refreshPipCounts();
                renderer.setDiceDisplay(false, false, null, null);
                renderer.createDiceSprites();
                renderer.doublingEnabled = cubeShown;
                renderer.placeDoublingCube(cubeFace, cubeSlot, false);
                renderer.setRollAllowed(false, false);
                renderer.okButton.visible = false;
                renderer.undoButton.color = GlColors.DISABLED;
                renderer.resignButton.color = GlColors.DISABLED;
                renderer.showLegalMoves(-1, null);
            }
        });
    }

    /**
     * Rebuilds one side's 26 stacks: points 1 to 24 show 5 checkers and a sixth carrying the
     * count, the bar 3 and a fourth, point 0 every checker with the thin stack texture.
     */
    public void layoutPoints(List<List<BoardRenderer.Sprite>> points, int[] counts, boolean isBottom, Checker piece, Checker stack) {
        // Only count sprites (stackCount not -1) have generated textures, so only theirs are
        // released. Shared piece textures are kept.
        for (List<BoardRenderer.Sprite> point : points)
            for (BoardRenderer.Sprite s : point)
                if (s.stackCount != -1)
                    renderer.releaseTexture(s.texture);
        points.clear();
        // The loop always builds 26 lists, index 0 borne off and 25 the bar, so counts must have
        // at least 26 entries.
        for (int i = 0; i < 26; i++) {
            List<BoardRenderer.Sprite> point = new ArrayList<>();
            for (int j = 1; j <= counts[i]; j++) {
                // Positions follow the number of sprites already placed. Once a point is capped,
                // the position is still computed but unused.
                float[] pos = BoardLayout.checkerPosition(renderer.boardOrientation, renderer.aspectRatio, isBottom, i, point.size() + 1);
                if (i == 0) {
                    point.add(new BoardRenderer.Sprite(stack, pos, new float[] { 1.f, 1.f, 1.f, 1.f }));
                } else if (i == 25 && j == 4 || i != 25 && j == 6) {
                    BoardRenderer.Sprite s = new BoardRenderer.Sprite(renderer.createCountTexture(piece, j), pos, new float[] { 1.f, 1.f, 1.f, 1.f });
                    s.stackCount = j;
                    point.add(s);
                } else if (i == 25 && j > 4 || i != 25 && j > 6) {
                    BoardRenderer.Sprite s = point.get(point.size() - 1);
                    // Each replaced count texture is released first, so only the final count's
                    // texture stays allocated.
                    renderer.releaseTexture(s.texture);
                    s.texture = renderer.createCountTexture(piece, j);
                    s.stackCount = j;
                } else {
                    point.add(new BoardRenderer.Sprite(piece, pos, new float[] { 1.f, 1.f, 1.f, 1.f }));
                }
            }
            points.add(point);
        }
    }

    /**
     * enable shows the roll button, lights resign and turns input on; armCube also arms the cube
     * tap. Otherwise only the roll button is hidden.
     */
    public void showRollButton(final boolean enable, final boolean armCube) {
        whenReady(false, false, new Runnable() {
            @Override
            public void run() {
                if (enable) {
                    // armCube sets both the touch-side flag and the renderer's roll state, so the
                    // cube tap and the cube's look agree.
                    touchHandler.cubeArmed = armCube;
                    renderer.setRollAllowed(true, armCube);
                    renderer.resignButton.color = GlColors.WHITE;
                    renderer.spinnerEnabled = false;
                    inputEnabled = true;
                } else {
                    renderer.setRollAllowed(false, armCube);
                }
            }
        });
    }

    /** Rolls one die of the opening: the human's on the left, the CPU's on the right. */
    public void startDieRoll(final boolean human, final int value) {
        // noDialog is true, so the die waits until every dialog has closed. A human roll also
        // hides the roll button.
        whenReady(true, false, new Runnable() {
            @Override
            public void run() {
                renderer.animStartTime = System.currentTimeMillis();
                if (human) {
                    renderer.setRollAllowed(false, false);
                    renderer.leftRolling = true;
                    renderer.rolledDice[0] = value;
                } else {
                    renderer.rightRolling = true;
                    renderer.rolledDice[1] = value;
                }
            }
        });
    }

    /** Rolls a turn's two dice; when they show, the engine gets ConfirmTask or RetryTask. */
    public void showRollDice(final boolean human, int[] dice) {
        // The two values are copied now, because the engine's dice array may change before the
        // roll starts.
        final int[] values = { dice[0], dice[1] };
        whenReady(true, false, new Runnable() {
            @Override
            public void run() {
                renderer.animStartTime = System.currentTimeMillis();
                renderer.setRollAllowed(false, false);
                renderer.setDiceDisplay(false, false, null, null);
                // The reveal flag set here starts the renderer's dice animation, timed from
                // animStartTime.
                renderer.diceValues = values;
                if (human)
                    renderer.leftRevealing = true;
                else
                    renderer.rightRevealing = true;
            }
        });
    }

    /** Shows restored dice at once, with no roll that would report them again. */
    public void showRoll(final boolean human, int[] dice) {
        final int[] values = { dice[0], dice[1] };
        // Unlike showRollDice, this does not wait for dialogs to close, and it sets the dice fully
        // opaque at once.
        whenReady(false, false, new Runnable() {
            @Override
            public void run() {
                renderer.setDiceDisplay(true, human, values, new float[] { 1.f, 1.f, 1.f, 1.f });
            }
        });
    }

    /**
     * Unlike whenReady, this goes straight onto the GL queue, so it runs without waiting for
     * earlier changes or an idle renderer.
     */
    public void highlightCells(final Set<Integer> points) {
        surfaceView.queueEvent(new Runnable() {
            @Override
            public void run() {
                renderer.highlightPoints(points);
                // Only a non-empty set stops the spinner and turns input on.
                if (points != null && !points.isEmpty()) {
                    renderer.spinnerEnabled = false;
                    inputEnabled = true;
                }
            }
        });
    }

    public void animateMoves(List<int[]> moves, int start) {
        // The list goes by reference: the renderer removes entries from it during undo.
        surfaceView.queueEvent(new AnimateMovesTask(this, moves, start));
    }

    public void showRoundResult(final boolean show, final boolean won, final String name, final int points, final int cube, int[] scores) {
        // The scores are copied before the caller adds this round's points.
        final int[] scoresCopy = { scores[0], scores[1] };
        // spaced is true, so the result dialog opens only after the last dialog frame is more than
        // 800 ms old.
        whenReady(false, true, new Runnable() {
            @Override
            public void run() {
                renderer.showRoundResult(show, won, name, points, cube, scoresCopy);
            }
        });
    }

    /** Slides the cube to slot (1 home, 2 middle, 3 bar, 4 human's, 5 CPU's) showing cubeFace. */
    public void placeDoublingCube(final int cubeFace, final int slot) {
        // Like highlightCells, this skips the waiting list, so the cube moves at the next GL event
        // even while other changes are still waiting.
        surfaceView.queueEvent(new Runnable() {
            @Override
            public void run() {
                renderer.placeDoublingCube(cubeFace, slot, true);
            }
        });
    }

    /** The CPU offers to resign for points. */
    public void showResignOffer(final boolean show, final String name, final int points) {
        whenReady(false, true, new Runnable() {
            @Override
            public void run() {
                renderer.showResignOffer(show, name, points);
            }
        });
    }

    /** The CPU's answer to the human's resignation. */
    public void showResignResponse(final boolean show, final String name, final boolean accepted) {
        whenReady(false, true, new Runnable() {
            @Override
            public void run() {
                // resignAccepted is set together with the dialog, so the release that closes it
                // reads the matching answer.
                resignAccepted = accepted;
                renderer.showResignResponse(show, name, accepted);
            }
        });
    }

    /**
     * The match is over: undo, resign and roll go off, the result goes into the statistics, the
     * saved game is cleared and the win or lose dialog opens on the main looper.
     */
    public void endMatch() {
        // This runs on the caller's thread and sets the renderer fields directly, without queueing
        // to the GL thread.
        renderer.undoButton.color = renderer.resignButton.color = GlColors.DISABLED;
        renderer.setRollAllowed(false, false);
        boolean won = engine.scores[0] > engine.scores[1];
        // recordResult gets 1 for a win or 2 for a loss at engine.level, and the totals it returns
        // go to the result dialog.
        int[] totals = engine.statsRecorder.recordResult(engine.level, won ? 1 : 2);
        engine.savedGame.clearMoves();
        mainHandler.post(new MatchResultTask(this, won, totals));
    }

    /**
     * Runs on the GL thread and starts the renderer's move animation from index start. Undo is
     * dimmed while the moves play.
     */
    public static class AnimateMovesTask implements Runnable {
        public final GamePresenter presenter;
        public final List<int[]> moves;
        public final int start;

        public AnimateMovesTask(GamePresenter presenter, List<int[]> moves, int start) {
            this.presenter = presenter;
            this.moves = moves;
            this.start = start;
        }

        @Override
        public void run() {
            presenter.renderer.beginMove(moves, start);
            presenter.renderer.undoButton.color = GlColors.DISABLED;
        }
    }
}
