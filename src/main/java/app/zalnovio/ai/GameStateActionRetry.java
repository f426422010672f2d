/*
 * Replays a deferred show through GameHost.setGameState, which copies the first two dice again, so
 * dice must still hold two values.
 */
package app.zalnovio.ai;

public class GameStateActionRetry implements Runnable {

    public final GameStateAction gameStateAction;

    public GameStateActionRetry(GameStateAction gameStateAction) {
        this.gameStateAction = gameStateAction;
    }

    public void run() {
        gameStateAction.host.setGameState(true, gameStateAction.flag, gameStateAction.name, gameStateAction.value1,
                gameStateAction.value2, gameStateAction.dice);
    }
}
