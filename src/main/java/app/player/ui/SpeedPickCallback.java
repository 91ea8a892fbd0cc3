package app.player.ui;

import functions.Function1;

import lambdas.Lambda;

import runtime.Unit;

public final class SpeedPickCallback extends Lambda implements Function1 {
    public final EpisodePanel panel;

    public SpeedPickCallback(EpisodePanel panel) {
        super(1);
        this.panel = panel;
    }

    @Override // functions.Function1
    public final Object invoke(Object o) {
        // Passes the row index through unchanged. With no listener set, the pick is dropped. Unit
        // is returned to satisfy Function1.
        int index = ((Number) o).intValue();
        EpisodePanel.Listener listener = this.panel.listener;
        if (listener != null) {
            listener.onOptionSelected(index);
        }
        return Unit.INSTANCE;
    }
}
