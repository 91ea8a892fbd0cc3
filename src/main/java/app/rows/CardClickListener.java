/*
 * Single click listener shared by several RecyclerView adapters, which picks its branch by a type
 * code fixed at construction: 0 for banner, 1 for card, 2 for rail, 3 for search keyboard key, and
 * any other value for an episode row. Each branch casts the stored holder and adapter to its
 * pairing and reads the holder's bound position at click time rather than at bind time. It then
 * passes the item, key or position at that index to the adapter's callback. The type code must
 * match the holder and adapter given, or the casts throw ClassCastException.
 */
package app.rows;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import app.page.SearchPage;

import app.player.adapter.EpisodeAdapter;

import nav.RailAdapter;

import kotlin.jvm.internal.Intrinsics;

public final class CardClickListener implements View.OnClickListener {
    public final RecyclerView.ViewHolder holder;
    public final RecyclerView.Adapter adapter;
    public final int type;

    public CardClickListener(RecyclerView.ViewHolder holder, RecyclerView.Adapter adapter, int type) {
        this.type = type;
        this.holder = holder;
        this.adapter = adapter;
    }

    @Override
    public void onClick(View v) {
        switch(type) {
            case 0:
                BannerAdapter.BannerViewHolder holder = (BannerAdapter.BannerViewHolder) this.holder;
                BannerAdapter adapter = (BannerAdapter) this.adapter;
                Intrinsics.checkNotNullParameter(holder, "this$0");
                Intrinsics.checkNotNullParameter(adapter, "this$1");
                int position = holder.getBindingAdapterPosition();
                // NO_POSITION comes back when the holder is no longer bound to an item or the
                // adapter has updates not yet laid out; such clicks are dropped.
                if (position != RecyclerView.NO_POSITION) {
                    adapter.onClick.invoke(adapter.items.get(position));
                }
                return;
            case 1:
                CardAdapter.CardViewHolder holder1 = (CardAdapter.CardViewHolder) this.holder;
                // This branch asks the holder for the adapter it is currently bound to instead of
                // using the stored one.
                CardAdapter adapter1 = (CardAdapter) holder1.getBindingAdapter();
                Intrinsics.checkNotNullParameter(holder1, "this$0");
                Intrinsics.checkNotNullParameter(adapter1, "this$1");
                int position1 = holder1.getBindingAdapterPosition();
                if (position1 != RecyclerView.NO_POSITION) {
                    adapter1.onClick.invoke(adapter1.items.get(position1));
                }
                return;
            case 2:
                RailAdapter.RailViewHolder holder2 = (RailAdapter.RailViewHolder) this.holder;
                RailAdapter adapter2 = (RailAdapter) this.adapter;
                Intrinsics.checkNotNullParameter(holder2, "this$0");
                Intrinsics.checkNotNullParameter(adapter2, "this$1");
                int position2 = holder2.getBindingAdapterPosition();
                if (position2 != RecyclerView.NO_POSITION) {
                    // Rail clicks report the position itself rather than an item.
                    adapter2.onClick.invoke(position2);
                }
                return;
            case 3:
                SearchPage.KeyAdapter.KeyViewHolder holder3 = (SearchPage.KeyAdapter.KeyViewHolder) this.holder;
                SearchPage.KeyAdapter adapter3 = (SearchPage.KeyAdapter) this.adapter;
                Intrinsics.checkNotNullParameter(holder3, "this$0");
                Intrinsics.checkNotNullParameter(adapter3, "this$1");
                int position3 = holder3.getBindingAdapterPosition();
                if (position3 != RecyclerView.NO_POSITION) {
                    adapter3.onKeyClick.invoke(adapter3.keys.get(position3));
                }
                return;
            // Code 4 and any unknown code land here.
            default:
                EpisodeAdapter.EpisodeViewHolder holder4 = (EpisodeAdapter.EpisodeViewHolder) this.holder;
                EpisodeAdapter adapter4 = (EpisodeAdapter) this.adapter;
                Intrinsics.checkNotNullParameter(holder4, "this$0");
                Intrinsics.checkNotNullParameter(adapter4, "this$1");
                int position4 = holder4.getBindingAdapterPosition();
                if (position4 != RecyclerView.NO_POSITION) {
                    adapter4.onClick.invoke(adapter4.items.get(position4));
                }
        }
    }
}
