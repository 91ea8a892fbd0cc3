package app.player.ui;

import functions.Function1;

import lambdas.Lambda;

import runtime.Unit;

public final class QualityCallback extends Lambda implements Function1 {
    public final EpisodePanel panel;

    public QualityCallback(EpisodePanel panel) {
        super(1);
        this.panel = panel;
    }

    @Override // functions.Function1
    public final Object invoke(Object o) {
        int index = ((Number) o).intValue();
        EpisodePanel.Listener listener = this.panel.listener;
        if (listener != null) {
            // The row index is translated through EpisodePanel.options, so the listener receives
            // the stored value, not the position.
            listener.onIndexSelected(((Number) EpisodePanel.options.get(index)).intValue());
        }
        return Unit.INSTANCE;
    }
}
