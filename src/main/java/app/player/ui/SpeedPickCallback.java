/*
 * Kotlin one-argument callback for an EpisodePanel row pick. It passes the picked index unchanged
 * to the panel listener's onSourceSelected, and does nothing when the panel has no listener.
 */
package app.player.ui;

import kotlin.jvm.functions.Function1;

import kotlin.jvm.internal.Lambda;

import kotlin.Unit;

public final class SpeedPickCallback extends Lambda<Unit> implements Function1<Object, Unit> {
    public final EpisodePanel panel;

    public SpeedPickCallback(EpisodePanel panel) {
        super(1);
        this.panel = panel;
    }

    @Override // kotlin.jvm.functions.Function1
    public final Unit invoke(Object o) {
        int index = ((Number) o).intValue();
        EpisodePanel.Listener listener = this.panel.listener;
        if (listener != null) {
            listener.onSourceSelected(index);
        }
        return Unit.INSTANCE;
    }
}
