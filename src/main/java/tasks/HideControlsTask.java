package tasks;

import android.content.Intent;

import app.player.ui.PlayerOverlay;

import com.we.tv.WeTvApp;
import com.we.tv.ui.launch.LaunchActivity;

/** One posted task for several owners; mode 9 restarts the app through the launch screen, 13 hides a player overlay's controls. */
public final class HideControlsTask implements Runnable {
    public final Object target;
    public final int mode;

    public HideControlsTask(Object target, int mode) {
        this.target = target;
        this.mode = mode;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 9:
                WeTvApp app = (WeTvApp) this.target;
                app.ready = false;
                app.startActivity(new Intent(app, LaunchActivity.class)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
                return;
            default:
                ((PlayerOverlay) this.target).setControlsVisible(false);
        }
    }
}
