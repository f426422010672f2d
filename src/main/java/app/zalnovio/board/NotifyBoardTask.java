/*
 * Forwards a point and a set of ids to the renderer's showLegalMoves. A real point with a non-null
 * set also hides the spinner and re-enables input. The -1/null form only clears.
 */
package app.zalnovio.board;

import java.util.Set;

public class NotifyBoardTask implements Runnable {
    public final GamePresenter presenter;
    public final int point;
    public final Set selectedIds;

    public NotifyBoardTask(GamePresenter presenter, int point, Set selectedIds) {
        this.presenter = presenter;
        this.point = point;
        this.selectedIds = selectedIds;
    }

    @Override
    public void run() {
        presenter.renderer.showLegalMoves(point, selectedIds);
        if (point != -1 && selectedIds != null) {
            presenter.renderer.spinnerEnabled = false;
            presenter.inputEnabled = true;
        }
    }
}
