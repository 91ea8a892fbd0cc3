package app.player.ui;

import kotlin.jvm.functions.Function1;

import kotlin.jvm.internal.Lambda;

import kotlin.Unit;

public final class QualityCallback extends Lambda<Unit> implements Function1<Object, Unit> {
    public final EpisodePanel panel;

    public QualityCallback(EpisodePanel panel) {
        super(1);
        this.panel = panel;
    }

    @Override // kotlin.jvm.functions.Function1
    public final Unit invoke(Object o) {
        int index = ((Number) o).intValue();
        EpisodePanel.Listener listener = this.panel.listener;
        if (listener != null) {
            // The row index is translated through EpisodePanel.resizeModes, so the listener
            // receives the resize mode, not the position.
            listener.onResizeModeSelected(((Number) EpisodePanel.resizeModes.get(index)).intValue());
        }
        return Unit.INSTANCE;
    }
}
