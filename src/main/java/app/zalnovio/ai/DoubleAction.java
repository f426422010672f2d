/*
 * Shows or hides the double offer on the GL thread. GameHost.remoteTurn is updated at the start of
 * every run, even a run that is then deferred. Showing waits until the renderer is ready, idle and
 * more than 800 ms past overlayDrawTime, retrying through DoubleActionRetry every 20 ms. Hiding is
 * applied at once.
 */
package app.zalnovio.ai;

public class DoubleAction implements Runnable {
        public final GameHost host;
        public final boolean remote;
        public final boolean showDialog;
        public final String message;

        public DoubleAction(GameHost host, boolean remote, boolean showDialog, String message) {
            this.host = host;
            this.remote = remote;
            this.showDialog = showDialog;
            this.message = message;
        }

        public void run() {
            host.remoteTurn = this.remote;
            if (showDialog) {
                if (!host.renderer.ready || !host.renderer.isIdle() ||
                        System.currentTimeMillis() - host.renderer.overlayDrawTime <= 800) {
                    this.host.handler.postDelayed(new DoubleActionRetry(this), 20);
                    return;
                }

                host.renderer.setDoubleOffer(true, message, remote);
            } else {
                host.renderer.setDoubleOffer(false, null, false);
            }
        }

}
