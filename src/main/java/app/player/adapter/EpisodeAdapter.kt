package app.player.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.media.model.Episode
import app.rows.CardClickListener
import com.we.tv.R

/**
 * Episodes of one series, for the series screen's grid and the player's episode panel. Clicks go
 * through CardClickListener's episode case; firstItemMarginStart is the first item's start margin.
 */
class EpisodeAdapter(
    @JvmField val onClick: (Episode) -> Unit,
    private val firstItemMarginStart: Int = 0,
) : RecyclerView.Adapter<EpisodeAdapter.EpisodeViewHolder>() {
    @JvmField var items: List<Episode> = emptyList()
    var watchedIds: Set<Int> = emptySet()
    var selectedId: Int = 0

    override fun getItemCount(): Int = items.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): EpisodeViewHolder =
        EpisodeViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_episode, parent, false))

    override fun onBindViewHolder(holder: EpisodeViewHolder, position: Int) {
        val episode = items[position]
        holder.title.text = episode.title
        holder.watched.visibility = if (episode.aid in watchedIds) View.VISIBLE else View.GONE
        holder.itemView.isSelected = episode.aid == selectedId
        (holder.itemView.layoutParams as ViewGroup.MarginLayoutParams).marginStart =
            if (position == 0) firstItemMarginStart else 0
    }

    inner class EpisodeViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val title: TextView = view.findViewById(R.id.episode_title)
        val watched: TextView = view.findViewById(R.id.episode_watched)

        init {
            view.setOnClickListener(CardClickListener(this, this@EpisodeAdapter, 4))
        }
    }
}
