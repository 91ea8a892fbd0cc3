/*
 * Builds the page for one channel. It inflates the grid layout, writes the channel name into the
 * title and the series count into the subtitle, and loads the channel's series once into a
 * four-column CardAdapter. Card clicks go to ItemActionHandler, which opens the series screen or
 * starts playback. Focus restoring returns to the grid's last focused card, and no key is ever
 * consumed here.
 */
package app.page;

import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;

import app.media.model.CardItem;
import app.media.model.Channel;
import app.media.model.EpisodeCard;
import app.media.model.SeriesCard;
import app.rows.CardAdapter;
import app.rows.SpacingDecoration;
import app.util.AppUtilsKt;

import com.we.tv.R;
import com.we.tv.ui.main.MainActivity;
import com.we.tv.ui.player.PlayerActivity;
import com.we.tv.ui.series.SeriesActivity;
import com.we.tv.ui.widget.TvRecyclerView;

import kotlin.jvm.functions.Function1;

import kotlin.jvm.internal.Lambda;

import kotlin.jvm.internal.Intrinsics;

import app.ui.Page;

import kotlin.Unit;

// Grid page shell — channel name header, series count subtitle, and a 4-column
// TvRecyclerView of cards. Blocks down/right so focus can't escape the grid.
public final class GridPage implements Page {
    public final TvRecyclerView grid;
    public final View view;

    public GridPage(MainActivity host, Channel channel) {
        Intrinsics.checkNotNullParameter(host, "host");
        // Inflated without a parent, so whoever attaches getView() to a container supplies its
        // layout params.
        this.view = LayoutInflater.from(host)
                .inflate(R.layout.page_grid, null);
        this.grid = (TvRecyclerView) this.view.findViewById(R.id.page_grid);
        ((TextView) this.view.findViewById(R.id.page_title))
                .setText(channel.name);
        ((TextView) this.view.findViewById(R.id.page_subtitle)).setText(
                host.getString(R.string.series_count,
                        channel.series.size()));

        // The handler keeps the host activity so that card clicks can start activities from it.
        CardAdapter adapter = new CardAdapter(
                new ItemActionHandler(host),
                true);
        // Span count 4 fills rows left to right, so 10 series lay out as rows of 4, 4 and 2.
        grid.setLayoutManager(new GridLayoutManager(host, 4));
        grid.setAdapter(adapter);
        // Both spacings are given in dp, 16 for the edges and 18 between cards, and are converted
        // through dpToPx before SpacingDecoration receives them.
        int edge = AppUtilsKt.dpToPx(host, 16);
        int gap = AppUtilsKt.dpToPx(host, 18);
        grid.addItemDecoration(new SpacingDecoration(edge, gap));
        grid.setBlockedDirections(AppUtilsKt.setOf(View.FOCUS_RIGHT, View.FOCUS_DOWN));
        // Items are set once here. onShow() does nothing, so the grid keeps this list.
        adapter.setItems(channel.series);
    }

    @Override public View getView() { return view; }
    @Override public void onShow() {}

    /**
     * Always reports true, whatever position grid.focusPosition receives.
     */
    @Override
    public boolean restoreFocus() {
        // Coming back to the page lands on whichever card was focused last, not on the first card.
        grid.focusPosition(grid.getLastFocusedPosition());
        return true;
    }

    @Override
    public boolean onKey(int keyCode, KeyEvent event) {
        Intrinsics.checkNotNullParameter(event, "event");
        // Returning false for every key leaves all key handling to the caller.
        return false;
    }

    // Opens the series page or starts playback for the clicked card.
    public static final class ItemActionHandler extends Lambda implements Function1 {
        public final MainActivity activity;

        public ItemActionHandler(MainActivity activity) {
            super(1);
            this.activity = activity;
        }

        /**
         * The argument is cast to CardItem, so any other object throws. Cards that are neither
         * SeriesCard nor EpisodeCard fall through and do nothing. Unit is returned in every case.
         */
        @Override
        public Object invoke(Object obj) {
            CardItem it = (CardItem) obj;
            Intrinsics.checkNotNullParameter(it, "it");
            Context context = activity;
            Intrinsics.checkNotNullParameter(context, "context");
            if (it instanceof SeriesCard) {
                SeriesActivity.Companion companion = SeriesActivity.Companion;
                int i = ((SeriesCard) it).tid;
                // The series screen gets the card's id as the int extra "tid".
                context.startActivity(new Intent(context, SeriesActivity.class).putExtra("tid", i));
            } else if (it instanceof EpisodeCard) {
                PlayerActivity.Companion companion2 = PlayerActivity.Companion;
                EpisodeCard episodeCard = (EpisodeCard) it;
                int i2 = episodeCard.tid;
                int i3 = episodeCard.aid;
                // Episode cards skip the series screen and start playback with the card's tid and
                // then its aid.
                companion2.start(context, i2, i3);
            }
            return Unit.INSTANCE;
        }
    }
}
