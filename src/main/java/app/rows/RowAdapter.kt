package app.rows

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.media.model.CardItem
import com.we.tv.R
import com.we.tv.ui.widget.TvRecyclerView

/**
 * A row shown by [RowAdapter]; each kind has its own view type.
 */
sealed class Row {
    /** Identifies the row; stable ids and remembered positions are keyed by it. */
    abstract val key: String

    data class Titled(
        override val key: String,
        val title: String,
        val items: List<CardItem>,
    ) : Row()

    data class Cards(
        override val key: String,
        val items: List<CardItem>,
    ) : Row()

    /** A row with a title and a message. */
    data class Message(
        override val key: String,
        val title: String,
        val message: String,
    ) : Row()

    /** A row of labelled buttons, each running its action when clicked. */
    data class Actions(
        override val key: String,
        val buttons: List<Pair<String, () -> Unit>>,
    ) : Row()
}

class RowAdapter(
    private val onItemClick: (CardItem) -> Unit,
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    init {
        setHasStableIds(true)
    }

    var rows: List<Row> = emptyList()

    /* Shared by all card rows; banner rows keep their own pool. */
    private val recycledViewPool = RecyclerView.RecycledViewPool()

    /* Last focused position of each horizontal row, keyed by the row's key. */
    private val rememberedPositions = mutableMapOf<String, Int>()

    override fun getItemViewType(position: Int): Int =
        when (rows[position]) {
            is Row.Cards -> VIEW_TYPE_FLAT_ROW
            is Row.Titled -> VIEW_TYPE_DETAILED_ROW
            is Row.Message -> VIEW_TYPE_MESSAGE
            is Row.Actions -> VIEW_TYPE_ACTIONS
        }

    /**
     * Ids come from the key's hash code, so keys must be unique. Two distinct keys with the same
     * hash would also share an id.
     */
    override fun getItemId(position: Int): Long = rows[position].key.hashCode().toLong()

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int,
    ): RecyclerView.ViewHolder =
        when (viewType) {
            VIEW_TYPE_MESSAGE ->
                MessageViewHolder(
                    LayoutInflater.from(parent.context).inflate(R.layout.item_row_message, parent, false),
                )

            VIEW_TYPE_ACTIONS ->
                ActionsViewHolder(
                    LayoutInflater.from(parent.context).inflate(R.layout.item_row_actions, parent, false),
                )

            else ->
                RowViewHolder(
                    LayoutInflater.from(parent.context).inflate(R.layout.item_row, parent, false),
                    isFlatRow = viewType == VIEW_TYPE_FLAT_ROW,
                )
        }

    override fun onBindViewHolder(
        holder: RecyclerView.ViewHolder,
        position: Int,
    ) {
        // These casts rely on getItemViewType giving each Row kind the view type whose holder is
        // created for it.
        when (val row = rows[position]) {
            is Row.Titled -> (holder as RowViewHolder).bind(row.key, row.title, row.items)
            is Row.Cards -> (holder as RowViewHolder).bind(row.key, null, row.items)
            is Row.Message -> {
                val message = holder as MessageViewHolder
                message.title.text = row.title
                message.message.text = row.message
            }
            is Row.Actions -> {
                val actions = holder as ActionsViewHolder
                // A recycled holder still has the previous row's buttons, so they are cleared
                // before adding new ones.
                actions.actions.removeAllViews()
                val layoutInflater = LayoutInflater.from(actions.actions.context)
                row.buttons.forEach { (label, action) ->
                    val button = layoutInflater
                        .inflate(R.layout.view_button, actions.actions, false) as TextView
                    button.text = label
                    button.setOnClickListener { action() }
                    actions.actions.addView(button)
                }
            }
        }
    }

    override fun getItemCount(): Int = rows.size

    fun submitRows(rows: List<Row>) {
        this.rows = rows
        // No diffing is done, so every row is rebound. Remembered positions are kept across
        // submissions because they are keyed by row key, not index.
        notifyDataSetChanged()
    }

    companion object {
        private const val VIEW_TYPE_DETAILED_ROW = 2
        private const val VIEW_TYPE_FLAT_ROW = 1
        private const val VIEW_TYPE_MESSAGE = 3
        private const val VIEW_TYPE_ACTIONS = 4
    }

    /** A titled section holding a horizontal row of cards. */
    inner class RowViewHolder(
        view: View,
        isFlatRow: Boolean,
    ) : RecyclerView.ViewHolder(view) {
        private val title: TextView = view.findViewById(R.id.row_title)
        private val rowList: TvRecyclerView = view.findViewById(R.id.row_list)
        /**
         * Both adapters exist in every holder, but only one is attached, fixed by the view type at
         * creation.
         */
        private val cardAdapter = CardAdapter(onItemClick, false)
        private val bannerAdapter = BannerAdapter(onItemClick)

        /*
         * Key of the row currently bound in this holder; read when an item
         * gains focus.
         */
        private var rowKey: String = ""

        init {
            rowList.layoutManager = LinearLayoutManager(view.context, LinearLayoutManager.HORIZONTAL, false)
            rowList.adapter = if (isFlatRow) bannerAdapter else cardAdapter
            // Card rows share the adapter-wide pool; banner rows keep their own.
            if (!isFlatRow) {
                rowList.setRecycledViewPool(recycledViewPool)
            }
            // Block D-pad focus movement to the right.
            rowList.setBlockedDirections(setOf(View.FOCUS_RIGHT))
            val gap = view.resources.getDimensionPixelSize(R.dimen.card_gap)
            rowList.addItemDecoration(SpacingDecoration(gap, gap))

            /*
             * rowKey is read when focus fires, so the position is stored for
             * the row bound at that moment.
             */
            rowList.setOnItemFocused { position -> rememberedPositions[rowKey] = position }
        }

        fun bind(
            key: String,
            title: String?,
            items: List<CardItem>,
        ) {
            // Holders are reused across rows, so the key must change on every bind. Otherwise
            // focus positions would be saved under the previous row's key.
            rowKey = key
            this@RowViewHolder.title.visibility = if (title == null) View.GONE else View.VISIBLE
            this@RowViewHolder.title.text = title
            // The attached adapter is compared by identity to decide which one receives the items.
            if (rowList.adapter === bannerAdapter) {
                bannerAdapter.items = items
                bannerAdapter.notifyDataSetChanged()
            } else {
                cardAdapter.setItems(items)
            }
            // Restore where this row was left, clamped to its current length.
            val stored = rememberedPositions[key] ?: 0
            // Example: a stored position of 7 with 3 items gives 2. An empty list gives 0.
            val clamped = stored.coerceAtMost((items.size - 1).coerceAtLeast(0))
            rowList.setRememberedPosition(clamped)
            rowList.scrollToPosition(clamped)
        }
    }

    class MessageViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val title: TextView = view.findViewById(R.id.row_title)
        val message: TextView = view.findViewById(R.id.row_message)
    }

    class ActionsViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val actions: LinearLayout = view.findViewById(R.id.row_actions)
    }
}
