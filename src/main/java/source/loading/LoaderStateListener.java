/*
 * Applies network type changes reported by NetworkTypeObserver to a BandwidthTracker while holding
 * the tracker's lock. For types other than 0, 1 and 8, it reseeds the bitrate estimate and reports
 * the partial sample in progress. It then clears the tracker's byte counters and its sample
 * window.
 */
package source.loading;

import androidx.media3.common.util.NetworkTypeObserver;

public final class LoaderStateListener implements NetworkTypeObserver.Listener {
    public final BandwidthTracker owner;

    public LoaderStateListener(BandwidthTracker tracker) {
        this.owner = tracker;
    }

    @Override // androidx.media3.common.util.NetworkTypeObserver.Listener
    public final void onNetworkTypeChanged(int type) {
        BandwidthTracker tracker = this.owner;
        synchronized (tracker) {
            // Repeats of the current type are ignored. Once a type is known, later changes are
            // also ignored unless resetOnTypeChange is set.
            if ((tracker.networkType != 0 && !tracker.resetOnTypeChange) || tracker.networkType == type) {
                return;
            }
            tracker.networkType = type;
            if (type != 1 && type != 0 && type != 8) {
                tracker.bitrateEstimate = tracker.initialEstimateFor(type);
                long now = tracker.clock.elapsedRealtime();
                // Elapsed time is reported only while a stream is active; otherwise 0 is sent.
                tracker.notifyBandwidthSample(tracker.streamCount > 0 ? (int) (now - tracker.sampleStartTime) : 0, tracker.sampleBytes, tracker.bitrateEstimate);
                tracker.sampleStartTime = now;
                tracker.sampleBytes = 0L;
                tracker.totalBytes = 0L;
                tracker.totalElapsed = 0L;
                SampleWindow sampleWindow = tracker.sampleWindow;
                // Clearing the window keeps samples from the previous network out of later
                // estimates.
                sampleWindow.samples.clear();
                sampleWindow.sortOrder = -1;
                sampleWindow.nextIndex = 0;
                sampleWindow.totalWeight = 0;
            }
        }
    }
}
