package app.player.ui;

import functions.Function1;

import lambdas.Lambda;

import runtime.Unit;

public final class PlaybackRateCallback extends Lambda implements Function1 {
    public final EpisodePanel panel;

    public PlaybackRateCallback(EpisodePanel panel) {
        super(1);
        this.panel = panel;
    }

    @Override // functions.Function1
    public final Object invoke(Object o) {
        int index = ((Number) o).intValue();
        EpisodePanel.Listener listener = this.panel.listener;
        if (listener != null) {
            // The row index is mapped to a rate through EpisodePanel.speeds. An index outside that
            // list throws. Without a listener nothing happens.
            listener.onSpeedSelected(((Number) EpisodePanel.speeds.get(index)).floatValue());
        }
        return Unit.INSTANCE;
    }
}
