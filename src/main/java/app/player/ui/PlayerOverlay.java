/*
 * Holds the player's on-screen overlay views and updates them from playback state. The views are
 * looked up once from the activity and kept in final fields. showControls makes the top and bottom
 * bars visible and can schedule hideControlsTask on a main-looper handler to hide them after a
 * delay. showSpeed fills the buffering indicator with a transfer rate. updateProgress turns
 * positions into time labels and progress-bar values. A single static TimeFormatter formats every
 * time label.
 */
package app.player.ui;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.we.tv.R;

import tasks.HideControlsTask;

import java.util.Arrays;
import java.util.Locale;

public final class PlayerOverlay {
    /**
     * Shared by every overlay instance; it holds no state, so sharing it is harmless.
     */
    public static final TimeFormatter timeFormatter = new TimeFormatter();
    public final View audioLayer;
    public final ImageView audioPoster;
    public final TextView audioSeries;
    public final TextView audioTitle;
    public final View bottomBar;
    public final String bufferingLabel;
    public final TextView bufferingText;
    public final View bufferingView;
    /**
     * While true, showControls still shows the bars but never schedules the auto-hide.
     */
    public boolean controlsPinned;
    /**
     * Bound to the main looper, so the hide task runs on the UI thread whichever thread posted it.
     */
    public final Handler handler;
    public final HideControlsTask hideControlsTask;
    public final ImageView playState;
    public final ProgressBar progress;
    public final TextView seekIndicator;
    public final TextView timeCurrent;
    public final TextView timeTotal;
    public final View topBar;
    public final TextView topSeries;
    public final TextView topTitle;

    /**
     * Every view is found by id on the activity, and audioPoster is used at the end, so the
     * activity's layout holding these ids must already be set.
     */
    public PlayerOverlay(Activity activity) {
        View viewFindViewById = activity.findViewById(R.id.top_bar);
        this.topBar = viewFindViewById;
        View viewFindViewById2 = activity.findViewById(R.id.bottom_bar);
        this.bottomBar = viewFindViewById2;
        View viewFindViewById3 = activity.findViewById(R.id.top_series);
        this.topSeries = (TextView) viewFindViewById3;
        View viewFindViewById4 = activity.findViewById(R.id.top_title);
        this.topTitle = (TextView) viewFindViewById4;
        View viewFindViewById5 = activity.findViewById(R.id.play_state);
        this.playState = (ImageView) viewFindViewById5;
        View viewFindViewById6 = activity.findViewById(R.id.time_current);
        this.timeCurrent = (TextView) viewFindViewById6;
        View viewFindViewById7 = activity.findViewById(R.id.time_total);
        this.timeTotal = (TextView) viewFindViewById7;
        View viewFindViewById8 = activity.findViewById(R.id.progress);
        this.progress = (ProgressBar) viewFindViewById8;
        View viewFindViewById9 = activity.findViewById(R.id.buffering);
        this.bufferingView = viewFindViewById9;
        View viewFindViewById10 = activity.findViewById(R.id.buffering_text);
        this.bufferingText = (TextView) viewFindViewById10;
        View viewFindViewById11 = activity.findViewById(R.id.seek_indicator);
        this.seekIndicator = (TextView) viewFindViewById11;
        View viewFindViewById12 = activity.findViewById(R.id.audio_layer);
        this.audioLayer = viewFindViewById12;
        View viewFindViewById13 = activity.findViewById(R.id.audio_poster);
        this.audioPoster = (ImageView) viewFindViewById13;
        View viewFindViewById14 = activity.findViewById(R.id.audio_title);
        this.audioTitle = (TextView) viewFindViewById14;
        View viewFindViewById15 = activity.findViewById(R.id.audio_series);
        this.audioSeries = (TextView) viewFindViewById15;
        String string = activity.getString(R.string.player_buffering);
        this.bufferingLabel = string;
        this.handler = new Handler(Looper.getMainLooper());
        this.hideControlsTask = new HideControlsTask(this, 13);
        // Makes the poster draw clipped to its view outline.
        this.audioPoster.setClipToOutline(true);
    }

    public final void setControlsVisible(boolean visible) {
        // GONE rather than INVISIBLE, so the hidden bars also take no layout space.
        int i = visible ? View.VISIBLE : View.GONE;
        this.topBar.setVisibility(i);
        this.bottomBar.setVisibility(i);
    }

    public final void showControls(boolean autoHide) {
        setControlsVisible(true);
        // Cancels any pending hide first, so each call restarts the timer and an older hide cannot
        // fire early.
        this.handler.removeCallbacks(this.hideControlsTask);
        if (autoHide && !this.controlsPinned) {
            // Hides the bars 4000 ms after the last showControls(true) call.
            this.handler.postDelayed(this.hideControlsTask, 4000L);
        }
    }

    /**
     * Zero or a negative speed shows only the label. At 1048576 or more the value is shown in MB
     * with one decimal, for example 2621440 gives "2.5 MB/s". Below that, integer division
     * truncates, for example 500000 / 1024 gives "488 KB/s".
     */
    public final void showSpeed(long speed) {
        this.bufferingView.setVisibility(View.VISIBLE);
        TextView textView = this.bufferingText;
        String str;
        if (speed > 0) {
            // Two spaces separate the label from the rate.
            StringBuilder builder = new StringBuilder().append(this.bufferingLabel).append("  ");
            if (speed >= 1048576L) {
                str = String.format(Locale.US, "%.1f MB/s", Arrays.copyOf(new Object[]{Float.valueOf(speed / 1048576.0f)}, 1));
            } else {
                str = (speed / 1024) + " KB/s";
            }
            builder.append(str);
            str = builder.toString();
        } else {
            str = this.bufferingLabel;
        }
        textView.setText(str);
    }

    /**
     * Multiplying before dividing keeps precision in long arithmetic. For example, with a bar max
     * of 1000, a position of 30000 and a duration of 120000, the progress is 30000000 / 120000 =
     * 250.
     */
    public final void updateProgress(long position, long duration, long buffered) {
        this.timeCurrent.setText(timeFormatter.format(position));
        this.timeTotal.setText(timeFormatter.format(duration));
        // A zero or negative duration would divide by zero or produce nonsense, so both bars are
        // reset to 0 instead.
        if (duration > 0) {
            this.progress.setProgress((int) ((position * this.progress.getMax()) / duration));
            this.progress.setSecondaryProgress((int) ((buffered * this.progress.getMax()) / duration));
        } else {
            int i = 0;
            this.progress.setProgress(0);
            ProgressBar progressBar = this.progress;
            progressBar.setSecondaryProgress(i);
        }
    }

    public static final class TimeFormatter {
        /**
         * Negative input is clamped to 0. Hours appear only when nonzero: 3725000 ms is 3725 s,
         * which gives "1:02:05", while 65000 ms gives "01:05".
         */
        public final String format(long ms) {
            if (ms < 0) {
                ms = 0;
            }
            int totalSeconds = (int) (ms / 1000);
            int hours = totalSeconds / 3600;
            int minutes = (totalSeconds % 3600) / 60;
            int seconds = totalSeconds % 60;
            if (hours > 0) {
                String str = String.format(Locale.US, "%d:%02d:%02d", Arrays.copyOf(new Object[]{Integer.valueOf(hours), Integer.valueOf(minutes), Integer.valueOf(seconds)}, 3));
                return str;
            }
            String str2 = String.format(Locale.US, "%02d:%02d", Arrays.copyOf(new Object[]{Integer.valueOf(minutes), Integer.valueOf(seconds)}, 2));
            return str2;
        }
    }
}
