/*
 * Hands the given names and score values to the renderer's scoreboard when run; the arrays are
 * kept as passed.
 */
package app.zalnovio.ai;

public class ScoreUpdateTask implements Runnable {
    public final GameHost view;
    public final String[] names;
    public final int[] values;

    public ScoreUpdateTask(GameHost v, String[] n, int[] s) {
        view = v;
        names = n;
        values = s;
    }

    @Override
    public void run() {
        view.renderer.updateScoreboard(names, values);
    }
}
