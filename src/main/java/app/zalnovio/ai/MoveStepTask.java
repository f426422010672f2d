/*
 * Applies a yes/no cube result to a GameSession. True doubles cubeValue, sets cubeMode 4 and phase
 * 7, and schedules the turn if a roll is pending. False sets phase 1 and cubeMode 1, reports the
 * state and credits cubeValue to points[1].
 */
package app.zalnovio.ai;

public class MoveStepTask implements Runnable {
    public final GameSession matchState;
    public final boolean doubled;

    public MoveStepTask(GameSession game, boolean doubledFlag) {
        this.matchState = game;
        this.doubled = doubledFlag;
    }

    @Override
    public void run() {
        if (this.doubled) {
            this.matchState.view.renderer.boardReady = true;
            this.matchState.gamePhase = 7;
            this.matchState.cubeValue *= 2;
            this.matchState.cubeMode = 4;
            if (this.matchState.pendingRoll) {
                GameSession.scheduleTurn(this.matchState);
            }
            this.matchState.canInteract = true;
            return;
        }
        this.matchState.canInteract = false;
        this.matchState.gamePhase = 1;
        this.matchState.cubeMode = 1;
        this.matchState.view.setGameState(true, false, this.matchState.playerNames[1], 1, this.matchState.cubeValue, this.matchState.points);
        int[] points = this.matchState.points;
        // matchPoint is tested before the addition, and setGameState above still saw the old
        // points. Example: cubeValue 2 lifts points[1] from 3 to 5.
        if (points[0] == this.matchState.matchLength - 1) {
            this.matchState.matchPoint = true;
        }
        points[1] += this.matchState.cubeValue;
    }
}
