package nav

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.rows.CardClickListener
import com.we.tv.R

/** The main screen's left rail; a click reports the item's position. */
class RailAdapter(@JvmField val onClick: (Int) -> Unit) : RecyclerView.Adapter<RailAdapter.RailViewHolder>() {
    var items: List<NavItem> = emptyList()
    var selected = 0

    fun refresh() = notifyDataSetChanged()

    fun refreshItem(position: Int) = notifyItemChanged(position)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        RailViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_nav, parent, false))

    override fun onBindViewHolder(holder: RailViewHolder, position: Int) {
        holder.title.text = items[position].title
        holder.itemView.isSelected = position == selected
    }

    override fun getItemCount() = items.size

    inner class RailViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val title: TextView = view.findViewById(R.id.nav_title)

        init {
            view.setOnClickListener(CardClickListener(this, this@RailAdapter, 2))
        }
    }
}
