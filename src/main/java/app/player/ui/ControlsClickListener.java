/*
 * Click handler for player controls that forwards to a PlayerActivity. Action 0 reloads the
 * activity's current item, and any other action value loads the next item. Both paths report a
 * control interaction before loading.
 */
package app.player.ui;

import android.view.View;

import com.we.tv.ui.player.PlayerActivity;

public final class ControlsClickListener implements View.OnClickListener {
    public final int action;
    public final PlayerActivity activity;

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        switch (this.action) {
            case 0:
                this.activity.onControlInteraction();
                this.activity.loadItem(this.activity.currentItem, true);
                return;
            default:
                this.activity.onControlInteraction();
                this.activity.loadNext(true);
                return;
        }
    }

    public ControlsClickListener(PlayerActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }
}
