/*
 * Runnable that calls animateDrift on its ClockOverlay whatever the mode is; ClockOverlay posts
 * one with mode 0 as its minute-by-minute drift task.
 */
package app.dialog;

public final class DelayedHide implements Runnable {
    public final int mode;
    public final ClockOverlay owner;

    public DelayedHide(ClockOverlay clockOverlay, int mode) {
        this.mode = mode;
        this.owner = clockOverlay;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.mode) {
            case 0:
                this.owner.animateDrift();
                return;
            default:
                this.owner.animateDrift();
                return;
        }
    }
}
