/*
 * Holds bandwidth-estimate state as plain public fields that a loader listener reads and updates
 * directly, next to a fixed system clock and a sample window of its own. initialEstimateFor hands
 * back the default starting bitrate, and notifyBandwidthSample passes one sample on to the
 * registered listeners.
 */
package source.loading;

import androidx.media3.common.util.Clock;
import androidx.media3.exoplayer.upstream.DefaultBandwidthMeter;

/** Bandwidth estimate state that LoaderStateListener updates (DefaultBandwidthMeter's private members). */
public final class BandwidthTracker {
    public final Clock clock = Clock.DEFAULT;
    public final boolean resetOnTypeChange = true;
    public final SampleWindow sampleWindow = new SampleWindow();
    public final BandwidthMeter.BandwidthEventListener.ListenerSet listeners = new BandwidthMeter.BandwidthEventListener.ListenerSet();
    public int networkType;
    public int streamCount;
    public long bitrateEstimate;
    public long sampleStartTime;
    public long sampleBytes;
    public long totalBytes;
    public long totalElapsed;

    public long initialEstimateFor(int type) {
        return DefaultBandwidthMeter.DEFAULT_INITIAL_BITRATE_ESTIMATE;
    }

    public void notifyBandwidthSample(int elapsed, long bytes, long estimate) {
        for (BandwidthMeter.BandwidthEventListener.ListenerSet.ListenerHolder holder : listeners.listeners) {
            if (!holder.released) {
                // Each listener is called later on its own handler's thread, not inside this loop;
                // holders marked released get nothing.
                holder.handler.post(() -> holder.listener.onBandwidthSample(elapsed, bytes, estimate));
            }
        }
    }
}
