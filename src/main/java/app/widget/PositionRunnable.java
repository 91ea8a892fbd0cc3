package app.widget;

import androidx.recyclerview.widget.RecyclerView;

import com.we.tv.ui.widget.TvRecyclerView;

/** Focuses an adapter position of a TvRecyclerView once it has been scrolled to and bound. */
public final class PositionRunnable implements Runnable {
    public final TvRecyclerView list;
    public final int position;

    public PositionRunnable(TvRecyclerView list, int position) {
        this.list = list;
        this.position = position;
    }

    @Override
    public final void run() {
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
        if (holder != null) {
            holder.itemView.requestFocus();
        }
    }
}
