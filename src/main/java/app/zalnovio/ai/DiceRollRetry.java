/*
 * Main-thread retry that re-queues the same die flag and value through GameHost.setDiceValue.
 */
package app.zalnovio.ai;

public class DiceRollRetry implements Runnable {

    public final DiceRoll diceRoll;

    public DiceRollRetry(DiceRoll diceRoll) {
        this.diceRoll = diceRoll;
    }

    public void run() {
        diceRoll.host.setDiceValue(diceRoll.playerDie, diceRoll.value);
    }
}
