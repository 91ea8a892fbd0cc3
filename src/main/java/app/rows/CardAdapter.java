/*
 * Adapter that binds CardItem entries into item_card views, each with a cover image, title,
 * subtitle, audio badge and progress bar, and hands the clicked item to onClick. setItems replaces
 * the list and rebinds everything, and stable ids derived from each item's key let RecyclerView
 * match views to items across those full refreshes. When matchParentWidth is set, each card is
 * stretched to the parent's width instead of keeping its layout's own size. Clicks go through
 * CardClickListener type 1, and focus changes are mirrored into the title's selected state.
 */
package app.rows;

import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.core.ViewUtilsKt;
import app.dialog.FocusAnimator;
import app.media.model.CardItem;
import app.media.model.EpisodeCard;
import app.media.model.SeriesCard;

import kotlin.collections.EmptyList;

import com.we.tv.R;

import kotlin.jvm.functions.Function2;
import kotlin.jvm.functions.Function1;

import java.util.List;

import kotlin.jvm.internal.Lambda;

import kotlin.jvm.internal.Intrinsics;

import kotlin.Unit;

/**
 * 卡片 adapter — RecyclerView 行复用。
 *
 * @param matchParentWidth true = 全宽
 */
public class CardAdapter extends RecyclerView.Adapter {

    public final Function1<CardItem, Unit> onClick;
    public final boolean matchParentWidth;

    public List<? extends CardItem> items;

    public CardAdapter(Function1<? super CardItem, Unit> onClick,
                       boolean matchParentWidth) {
        super();
        Intrinsics.checkNotNullParameter(onClick, "onClick");
        this.onClick = (Function1<CardItem, Unit>) onClick;
        this.matchParentWidth = matchParentWidth;
        this.items = EmptyList.INSTANCE;
        // Stable ids must be enabled before the adapter is attached, because RecyclerView throws
        // once observers are registered; that is why this call sits in the constructor. getItemId
        // supplies the ids.
        setHasStableIds(true);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Intrinsics.checkNotNullParameter(parent, "parent");
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_card, parent, false);
        // Replaces the inflated layout params entirely, so margins set in item_card do not carry
        // over to full-width cards.
        if (matchParentWidth) {
            RecyclerView.LayoutParams lp = new RecyclerView.LayoutParams(
                    RecyclerView.LayoutParams.MATCH_PARENT,
                    RecyclerView.LayoutParams.WRAP_CONTENT
            );
            v.setLayoutParams(lp);
        }
        return new CardViewHolder(v);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        CardViewHolder vh = (CardViewHolder) holder;
        CardItem card = items.get(position);
        Intrinsics.checkNotNullParameter(card, "card");

        Resources res = vh.itemView.getResources();
        if (card instanceof SeriesCard) {
            SeriesCard item = (SeriesCard) card;
            ViewUtilsKt.loadImage(vh.image, item.cover, item.name);
            vh.title.setText(item.name);
            vh.subtitle.setText(res.getString(R.string.episodes_count, item.episodeCount));
            // Every branch sets the badge and progress state explicitly because holders are
            // reused; without this, a previous card's badge or bar would stay visible. Calling
            // equals on the literal also treats a null mediaType as not audio.
            String badgeText = "audio".equals(item.mediaType)
                    ? res.getString(R.string.media_audio) : null;
            vh.badge.setVisibility(badgeText != null ? View.VISIBLE : View.GONE);
            vh.badge.setText(badgeText);
            vh.progress.setVisibility(View.GONE);
        } else if (card instanceof EpisodeCard) {
            EpisodeCard item = (EpisodeCard) card;
            ViewUtilsKt.loadImage(vh.image, item.thumb, item.title);
            vh.title.setText(item.title);
            vh.subtitle.setText(item.seriesName);

            String badgeText = "audio".equals(item.mediaType)
                    ? res.getString(R.string.media_audio) : null;
            vh.badge.setVisibility(badgeText != null ? View.VISIBLE : View.GONE);
            vh.badge.setText(badgeText);

            // Negative progress hides the bar; otherwise the value is scaled to the bar's max, so
            // 0.25 with a max of 1000 gives 250.
            if (item.progress >= 0) {
                vh.progress.setVisibility(View.VISIBLE);
                vh.progress.setProgress((int) (item.progress * vh.progress.getMax()));
            } else {
                vh.progress.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public long getItemId(int position) {
        // The id is the hash of key(), so an item keeps its id across setItems calls as long as
        // its key stays the same.
        return items.get(position).key().hashCode();
    }

    @Override
    public int getItemViewType(int position) {
        return 1;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    // --- ViewHolder (inner，自然持有 adapter 引用) ---

    public final class CardViewHolder extends RecyclerView.ViewHolder {
        public static final int defaultIndex = 0;
        public final ImageView image;
        public final TextView badge;
        public final ProgressBar progress;
        public final TextView title;
        public final TextView subtitle;

        public CardViewHolder(View view) {
            super(view);
            image = view.findViewById(R.id.image);
            badge = view.findViewById(R.id.badge);
            progress = view.findViewById(R.id.progress);
            title = view.findViewById(R.id.title);
            subtitle = view.findViewById(R.id.subtitle);
            image.setClipToOutline(true);
            FocusAnimator.attachFocusScale(view, 0.0f, new SelectionListener(), 2);
            view.setOnClickListener(new CardClickListener(this, CardAdapter.this, 1));
        }

        // hasFocus → title.setSelected
        class SelectionListener extends Lambda implements Function2 {
            @Override
            public Object invoke(Object p1, Object p2) {
                View view = (View) p1;
                // Unboxes the second argument, so the caller must pass a non-null Boolean focus
                // flag.
                boolean focused = (Boolean) p2;
                Intrinsics.checkNotNullParameter(view, "<anonymous parameter 0>");
                title.setSelected(focused);
                return Unit.INSTANCE;
            }

            SelectionListener() {
                // Arity 2 matches Function2's view and focus arguments.
                super(2);
            }
        }
    }

    public void setItems(List<? extends CardItem> list) {
        Intrinsics.checkNotNullParameter(list, "list");
        // Keeps a reference to the given list rather than a copy, so later changes to that list
        // reach getItemCount and binding without a notify call.
        this.items = list;
        notifyDataSetChanged();
    }
}
