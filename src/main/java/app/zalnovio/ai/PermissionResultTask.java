package app.zalnovio.ai;

/**
 * Hands the player names and scores to layoutScorePanels. Both arrays are kept by reference, not
 * copied.
 */
public class PermissionResultTask implements Runnable {
    @Override
    public void run() {
        view.renderer.layoutScorePanels(names, scores);
    }

    public final String[] names;
    public final GameView view;
    public final int[] scores;

    public PermissionResultTask(GameView view, String[] names, int[] scores) {
        this.view = view;
        this.names = names;
        this.scores = scores;
    }
}
