/*
 * Main-thread retry for a deferred BoardReset. It replays the same arguments through
 * GameHost.resetBoard, which copies them again and queues a new BoardReset.
 */
package app.zalnovio.ai;

public class BoardResetRetry implements Runnable {
    public final BoardReset boardReset;

    public BoardResetRetry(BoardReset boardReset) {
        this.boardReset = boardReset;
    }

    public void run() {
        boardReset.host.resetBoard(boardReset.player, boardReset.opponent, boardReset.names, boardReset.dice,
                boardReset.playerTurn, boardReset.value1, boardReset.value2);
    }
}
