/*
 * Wraps the player activity's episode strip and settings panel. It shows a horizontal list of
 * episodes whose clicks are passed to the listener, and addChipRow builds rows of selectable chips
 * in the settings panel. Callers set listener and add rows. hide() collapses both the panel and
 * the settings panel. The companion lists hold the resize modes and playback speeds defined here.
 */
package app.player.ui

import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.media.model.Episode
import app.player.adapter.EpisodeAdapter
import app.util.dpToPx
import com.we.tv.R
import com.we.tv.ui.widget.TvRecyclerView

class EpisodePanel(val activity: Activity) {

    interface Listener {
        fun onSourceSelected(index: Int)
        fun onResizeModeSelected(resizeMode: Int)
        fun onEpisodeSelected(episode: Episode)
        fun onSpeedSelected(speed: Float)
    }

    val panel: View = activity.findViewById(R.id.episode_panel)
    val episodeList: TvRecyclerView = activity.findViewById(R.id.episode_list)
    val settingsPanel: LinearLayout = activity.findViewById(R.id.settings_panel)

    /**
     * The episode callback reads this field at click time, so a listener set after construction
     * still receives clicks. While it is null, clicks are dropped.
     */
    @JvmField var listener: Listener? = null

    val adapter = EpisodeAdapter(
        { ep -> listener?.onEpisodeSelected(ep) },
        firstItemMarginStart = activity.dpToPx(210)
    )

    init {
        episodeList.layoutManager = LinearLayoutManager(activity, RecyclerView.HORIZONTAL, false)
        episodeList.adapter = adapter
        episodeList.setBlockedDirections(setOf(View.FOCUS_LEFT, View.FOCUS_RIGHT, View.FOCUS_UP, View.FOCUS_DOWN))
        episodeList.setFocusAlignOffset(activity.dpToPx(420))
    }

    fun addChipRow(titleRes: Int, items: List<String>, selected: Int, onClick: (Int) -> Unit) {
        val inflater = LayoutInflater.from(activity)

        val title = TextView(activity, null, 0, R.style.Text_RowTitle).apply {
            setText(titleRes)
            // The first title in the panel gets no top padding. Later titles get 22dp to separate
            // them from the row above.
            setPadding(0, activity.dpToPx(if (settingsPanel.childCount == 0) 0 else 22), 0, activity.dpToPx(12))
        }
        settingsPanel.addView(title)

        // Each call appends a new FlowLayout, so a row's chips wrap onto further lines within the
        // panel's width.
        val row = FlowLayout(activity)
        for ((index, item) in items.withIndex()) {
            val chip = inflater.inflate(R.layout.view_chip, row, false) as TextView
            chip.text = item
            // Only the chip at index selected is marked. A selected value outside the item range
            // leaves every chip unselected.
            chip.isSelected = index == selected
            chip.setOnClickListener(RowClickListener(row, index, onClick))
            row.addView(chip)
        }
        settingsPanel.addView(row)
    }

    fun hide() {
        panel.visibility = View.GONE
        settingsPanel.visibility = View.GONE
    }

    companion object {
        @JvmField val resizeModes = listOf(
            AspectRatioFrameLayout.RESIZE_MODE_FIT, AspectRatioFrameLayout.RESIZE_MODE_ZOOM, AspectRatioFrameLayout.RESIZE_MODE_FILL)
        @JvmField val speeds  = listOf(0.75f, 1f, 1.25f, 1.5f, 2f)
    }
}
