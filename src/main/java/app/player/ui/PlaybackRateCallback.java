/*
 * Kotlin one-argument callback for an EpisodePanel row pick. It reads the picked index as a
 * Number, looks it up in EpisodePanel.speeds and passes that value as a float to the panel's
 * onSpeedSelected, doing nothing when the panel has no listener.
 */
package app.player.ui;

import kotlin.jvm.functions.Function1;

import kotlin.jvm.internal.Lambda;

import kotlin.Unit;

public final class PlaybackRateCallback extends Lambda<Unit> implements Function1<Object, Unit> {
    public final EpisodePanel panel;

    public PlaybackRateCallback(EpisodePanel panel) {
        super(1);
        this.panel = panel;
    }

    @Override // kotlin.jvm.functions.Function1
    public final Unit invoke(Object o) {
        int index = ((Number) o).intValue();
        EpisodePanel.Listener listener = this.panel.listener;
        if (listener != null) {
            listener.onSpeedSelected(((Number) EpisodePanel.speeds.get(index)).floatValue());
        }
        return Unit.INSTANCE;
    }
}
