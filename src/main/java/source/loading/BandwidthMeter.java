/*
 * Contract for a component that estimates network bitrate. It exposes a TransferListener that
 * transfers report to, and notifies registered listeners, each paired with a Handler, of bandwidth
 * samples; reset clears its state.
 */
package source.loading;

import android.os.Handler;

import androidx.media3.datasource.TransferListener;

import java.util.Iterator;
import java.util.concurrent.CopyOnWriteArrayList;

public interface BandwidthMeter {

    interface BandwidthEventListener {
        /**
         * Keeps registrations in a CopyOnWriteArrayList, so iteration walks a snapshot and
         * removing entries mid-loop never throws ConcurrentModificationException.
         */
        final class ListenerSet {
            public final CopyOnWriteArrayList<ListenerHolder> listeners = new CopyOnWriteArrayList<>();

            public static final class ListenerHolder {
                public final Handler handler;
                public final BandwidthEventListener listener;
                /**
                 * Set to true when the registration is removed through removeListener.
                 */
                public boolean released;

                public ListenerHolder(Handler handler, BandwidthEventListener bandwidthEventListener) {
                    this.handler = handler;
                    this.listener = bandwidthEventListener;
                }
            }

            /**
             * Matches listeners by identity, not equals, and removes every holder registered for
             * that listener, not just the first one.
             */
            public final void removeListener(BandwidthEventListener bandwidthEventListener) {
                Iterator<ListenerHolder> it = this.listeners.iterator();
                while (it.hasNext()) {
                    ListenerHolder next = it.next();
                    if (next.listener == bandwidthEventListener) {
                        next.released = true;
                        this.listeners.remove(next);
                    }
                }
            }
        }

        /**
         * elapsed is in the clock's milliseconds, bytes is the amount moved in that span, and
         * estimate is the current bitrate estimate.
         */
        void onBandwidthSample(int elapsed, long bytes, long estimate);
    }

    void addEventListener(Handler handler, BandwidthEventListener bandwidthEventListener);

    long getBitrateEstimate();

    TransferListener getTransferListener();

    void removeEventListener(BandwidthEventListener bandwidthEventListener);

    void reset();
}
