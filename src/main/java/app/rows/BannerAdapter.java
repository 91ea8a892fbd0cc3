/*
 * Adapter that shows CardItem entries as banner rows, inflating item_banner for each one and
 * reporting the clicked item to the onClick callback. Items start as an empty list and are read
 * from the public items field on every bind, count and click, so replacing that list changes what
 * all three see. Each holder's click goes through CardClickListener type 0, which looks up the
 * item at the holder's position when the click happens.
 */
package app.rows;

import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.core.ViewUtilsKt;
import app.dialog.FocusAnimator;
import app.media.model.CardItem;
import app.media.model.EpisodeCard;
import app.media.model.SeriesCard;

import kotlin.collections.EmptyList;

import com.we.tv.R;

import kotlin.jvm.functions.Function1;

import java.util.List;

import kotlin.jvm.internal.Intrinsics;

import kotlin.Unit;

/**
 * 横幅 adapter — viewType 2。
 */
public class BannerAdapter extends RecyclerView.Adapter {

    public final Function1<CardItem, Unit> onClick;

    public List<? extends CardItem> items;

    public BannerAdapter(Function1<? super CardItem, Unit> onClick) {
        super();
        Intrinsics.checkNotNullParameter(onClick, "onClick");
        this.onClick = (Function1<CardItem, Unit>) onClick;
        this.items = EmptyList.INSTANCE;
    }

    @Override
    public int getItemViewType(int position) {
        // Every position reports the same type, and it differs from CardAdapter's 1, so a recycled
        // view pool shared with that adapter never hands this adapter a card holder to cast.
        return 2; // banner type
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Intrinsics.checkNotNullParameter(parent, "parent");
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_banner, parent, false);
        return new BannerViewHolder(v);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        BannerViewHolder vh = (BannerViewHolder) holder;
        CardItem card = items.get(position);
        Intrinsics.checkNotNullParameter(card, "card");

        Resources res = vh.itemView.getResources();
        // Series banners show the channel name and the episode count, for example "<channel> ·
        // <count string>"; episode banners show the continue label and the series name.
        if (card instanceof SeriesCard) {
            SeriesCard item = (SeriesCard) card;
            ViewUtilsKt.loadImage(vh.image, item.cover, item.name);
            vh.title.setText(item.name);
            vh.subtitle.setText(item.channelName + " · " +
                    res.getString(R.string.episodes_count, item.episodeCount));
        } else if (card instanceof EpisodeCard) {
            EpisodeCard item = (EpisodeCard) card;
            ViewUtilsKt.loadImage(vh.image, item.thumb, item.title);
            vh.title.setText(item.title);
            vh.subtitle.setText(res.getString(R.string.row_continue)
                    + " · " + item.seriesName);
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public final class BannerViewHolder extends RecyclerView.ViewHolder {
        public final ImageView image;
        public final TextView title;
        public final TextView subtitle;

        public BannerViewHolder(View view) {
            super(view);
            image = view.findViewById(R.id.image);
            title = view.findViewById(R.id.title);
            subtitle = view.findViewById(R.id.subtitle);
            // Clipping to the outline makes the image take the shape given by the view's outline
            // provider.
            image.setClipToOutline(true);
            FocusAnimator.attachFocusScale(view, 1.05f, null, 4);
            view.setOnClickListener(new CardClickListener(this, BannerAdapter.this, 0));
        }
    }
}
