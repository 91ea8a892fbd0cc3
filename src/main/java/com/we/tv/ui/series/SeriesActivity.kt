/*
 * Shows the detail screen for one series and lets the user pick and play its episodes. The series
 * is loaded asynchronously by id and then bound to the header views. Episodes appear in fixed-size
 * groups: a horizontal tab list selects the group and a three-column grid shows that group's
 * episodes. Sort order is stored per series in prefs. updateGroups reorders and regroups the
 * episodes, selects the group holding the last-watched episode, and showGroup fills the grid
 * through updateEpisodeList. Both the play button and episode clicks open PlayerActivity with the
 * series and episode ids.
 */
package com.we.tv.ui.series

import app.player.adapter.EpisodeAdapter
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.ui.BaseActivity
import app.ui.StatusView
import com.we.tv.R
import com.we.tv.ui.player.PlayerActivity
import com.we.tv.ui.widget.TvRecyclerView
import app.core.ViewUtilsKt.loadImage
import kotlinx.coroutines.launch
import app.media.model.ApiException
import app.media.model.Episode
import app.media.model.SeriesDetail
import app.util.app

class SeriesActivity : BaseActivity() {
    private lateinit var stateLayout: StatusView
    private lateinit var contentView: View
    private lateinit var favoriteButton: TextView
    private lateinit var sortButton: TextView
    private lateinit var playButton: TextView
    private lateinit var groupList: TvRecyclerView
    private lateinit var episodeGrid: TvRecyclerView
    private lateinit var numberView: TextView

    /**
     * Main-thread handler that runs the number-overlay reset; onDestroy removes every pending
     * callback so the reset never touches views after destruction.
     */
    private val handler = Handler(Looper.getMainLooper())

    /**
     * Falls back to 0 when the launching intent has no series extra.
     */
    private var seriesId: Int = 0
    private var detail: SeriesDetail? = null
    /**
     * Every episode in the current sort order; the play button picks its fallback episode from
     * this list.
     */
    private var visibleEpisodes: List<Episode> = emptyList()
    /**
     * Consecutive chunks of GROUP_SIZE episodes, read directly by GroupAdapter.
     */
    private var episodeGroups: List<List<Episode>> = emptyList()
    /**
     * Set to -1 by updateGroups so that showGroup's same-index guard cannot skip a refresh.
     */
    private var groupIndex: Int = 0
    private var numberInput = ""

    private val groupAdapter = GroupAdapter()
    private val episodeAdapter = EpisodeAdapter(
        onClick = { episode -> playEpisode(episode.aid) },
    )

    private val numberResetTask = Runnable {
        numberInput = ""
        numberView.visibility = View.GONE
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_series)
        seriesId = intent.getIntExtra(EXTRA_SERIES_ID, 0)
        contentView = findViewById(R.id.series_content)
        playButton = findViewById(R.id.series_play)
        favoriteButton = findViewById(R.id.series_favorite)
        sortButton = findViewById(R.id.series_sort)
        groupList = findViewById(R.id.series_groups)
        episodeGrid = findViewById(R.id.series_episodes)
        numberView = findViewById(R.id.series_number)
        stateLayout = StatusView(findViewById(R.id.series_root))
        groupList.layoutManager = LinearLayoutManager(
            this,
            LinearLayoutManager.HORIZONTAL,
            false,
        )
        groupList.adapter = groupAdapter
        groupList.setBlockedDirections(
            setOf(View.FOCUS_LEFT, View.FOCUS_RIGHT),
        )
        // Focusing a tab switches the grid to that group, so moving across the tabs changes the
        // episodes without a click.
        groupList.setOnItemFocused(::showGroup)
        episodeGrid.layoutManager = GridLayoutManager(this, 3)
        episodeGrid.adapter = episodeAdapter
        episodeGrid.setBlockedDirections(
            setOf(
                View.FOCUS_LEFT,
                View.FOCUS_RIGHT,
                View.FOCUS_DOWN,
            ),
        )
        // A history entry for this series takes priority. Otherwise the episode that comes first
        // in the loaded order is played: with descending order the visible list is reversed, so
        // for episodes 1..50 it holds 50..1 and lastOrNull gives episode 1. Nothing happens when
        // the list is empty.
        playButton.setOnClickListener {
            val entry = app.history.findByTid(seriesId)
            if (entry != null) {
                playEpisode(entry.aid)
                return@setOnClickListener
            }
            val descending = app.prefs.isSortDesc(seriesId)
            val first = if (descending) visibleEpisodes.lastOrNull() else visibleEpisodes.firstOrNull()
            first?.let { playEpisode(it.aid) }
        }
        favoriteButton.setOnClickListener {
            app.favorites.toggle(detail!!.series)
            updateFavoriteButton()
        }
        // Flips the stored order, then rebuilds the groups; the selection moves to the group
        // holding the last-watched episode.
        sortButton.setOnClickListener {
            val app = this.app
            val current = app.prefs.isSortDesc(seriesId)
            val next = !current
            app.prefs.setSortDesc(seriesId, next)
            updateGroups(preserveSelection = true)
        }
        loadSeries()
    }

    override fun onDestroy() {
        handler.removeCallbacksAndMessages(null)
        super.onDestroy()
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        // Digit keys collect the last few typed digits in the number view
        if (keyCode in KeyEvent.KEYCODE_0..KeyEvent.KEYCODE_9 && detail != null) {
            // Only the last NUMBER_LENGTH digits are kept, so typing 1,2,3,4,5 shows "2345". Each
            // key restarts the NUMBER_TIMEOUT_MS countdown.
            numberInput = (numberInput + (keyCode - KeyEvent.KEYCODE_0)).takeLast(NUMBER_LENGTH)
            numberView.text = numberInput
            numberView.visibility = View.VISIBLE
            handler.removeCallbacks(numberResetTask)
            handler.postDelayed(numberResetTask, NUMBER_TIMEOUT_MS)
            return true
        }
        return super.onKeyDown(keyCode, event)
    }

    override fun onResume() {
        super.onResume()
        // History may have changed while the player was open, so the button label and the watched
        // marks are refreshed.
        if (detail != null) updatePlayButton()
    }

    /**
     * Runs on the activity's scope. Only ApiException is caught; its retry action calls loadSeries
     * again and shows the loading state anew.
     */
    private fun loadSeries() {
        stateLayout.showLoading()
        scope.launch {
            try {
                val loadedDetail = app.content.series(seriesId)
                detail = loadedDetail
                stateLayout.hide()
                bindSeries(loadedDetail)
            } catch (error: ApiException) {
                stateLayout.showError(error.message ?: getString(R.string.series_not_found)) {
                    loadSeries()
                }
                stateLayout.focusRetry()
            }
        }
    }

    private fun bindSeries(seriesDetail: SeriesDetail) {
        val series = seriesDetail.series
        loadImage(findViewById(R.id.series_poster), series.cover, series.name)
        findViewById<ImageView>(R.id.series_poster).clipToOutline = true
        // The poster is always loaded, but the backdrop only when a cover URL exists.
        if (series.cover.isNotEmpty()) {
            loadImage(findViewById(R.id.series_backdrop), series.cover, series.name)
        }
        findViewById<TextView>(R.id.series_channel).text = series.channelName
        findViewById<TextView>(R.id.series_title).text = series.name
        // The episode count always appears; an audio label is added only for the "audio" media
        // type, joined with " · ".
        val meta = ArrayList<String>()
        meta += getString(R.string.episodes_count, series.episodeCount)
        if (series.mediaType == "audio") meta += getString(R.string.media_audio)
        findViewById<TextView>(R.id.series_meta).text = meta.joinToString(" · ")
        contentView.visibility = View.VISIBLE
        updateFavoriteButton()
        // Passing true makes the first display land on the group that holds the last-watched
        // episode.
        updateGroups(preserveSelection = true)
        playButton.requestFocus()
    }

    private fun updateFavoriteButton() {
        val store = app.favorites
        // Reads the favorites while holding the store's lock.
        val favorite = synchronized(store) {
            store.loadFavorites().any { it.tid == seriesId }
        }
        favoriteButton.setText(if (favorite) R.string.favorite_added else R.string.favorite_add)
    }

    private fun updateGroups(preserveSelection: Boolean) {
        val d = detail ?: return
        val descending = app.prefs.isSortDesc(seriesId)
        sortButton.setText(if (descending) R.string.sort_desc else R.string.sort_asc)
        // reversed() returns a new list, so detail's own episode order is left unchanged.
        val episodes = if (descending) d.episodes.reversed() else d.episodes
        visibleEpisodes = episodes
        episodeGroups = episodes.chunked(GROUP_SIZE)
        groupAdapter.notifyDataSetChanged()
        val entry = app.history.findByTid(seriesId)
        // With no history, lastAid is 0. Example: 75 episodes give groups of 30, 30 and 15, and a
        // last-watched episode at position 40 in the current order gives targetGroup 1.
        val lastAid = entry?.aid ?: 0
        // Group that contains the last watched episode
        val targetGroup = episodeGroups.indexOfFirst { group -> group.any { it.aid == lastAid } }
        groupIndex = -1
        // Falls back to the first group when no group matches or when preserveSelection is false.
        showGroup(if (preserveSelection && targetGroup >= 0) targetGroup else 0)
        // Passes the chosen tab index to the tab list after showGroup has set it.
        groupList.setRememberedPosition(groupIndex)
        updatePlayButton()
    }

    private fun showGroup(position: Int) {
        // Ignores repeated focus on the current tab and positions outside the groups, including
        // every position when there are no groups.
        if (position == groupIndex || position !in episodeGroups.indices) return
        groupIndex = position
        val previous = groupAdapter.selectedIndex
        groupAdapter.selectedIndex = position
        // Rebinding both the old and the new tab moves the selected highlight.
        groupAdapter.notifyItemChanged(previous)
        groupAdapter.notifyItemChanged(position)
        updateEpisodeList()
        // Each newly shown group starts at its first episode.
        episodeGrid.setRememberedPosition(0)
        episodeGrid.scrollToPosition(0)
    }

    private fun updateEpisodeList() {
        val group = episodeGroups.getOrNull(groupIndex) ?: return
        val store = app.history
        val history = store.all.filter { it.tid == seriesId }
        // The first matching entry of history.all becomes the highlighted episode; every matching
        // aid is marked as watched.
        val currentId = history.firstOrNull()?.aid ?: 0
        val watchedIds = history.map { it.aid }.toSet()
        episodeAdapter.items = group
        episodeAdapter.watchedIds = watchedIds
        episodeAdapter.selectedId = currentId
        episodeAdapter.notifyDataSetChanged()
    }

    /**
     * Also rebuilds the grid, so watched marks stay in step with the label.
     */
    private fun updatePlayButton() {
        val entry = app.history.findByTid(seriesId)
        playButton.text = entry?.let {
            getString(R.string.play_continue, it.idx)
        } ?: getString(R.string.play_from_start)
        updateEpisodeList()
    }

    /**
     * Uses the same extra keys this activity reads, so the player gets both the series id and the
     * episode id.
     */
    private fun playEpisode(aid: Int) {
        startActivity(
            Intent(this, PlayerActivity::class.java)
                .putExtra(EXTRA_SERIES_ID, seriesId)
                .putExtra(EXTRA_EPISODE_ID, aid),
        )
    }

    /**
     * Tab adapter that reads episodeGroups from the outer activity; selectedIndex marks the
     * highlighted tab.
     */
    inner class GroupAdapter : RecyclerView.Adapter<GroupAdapter.GroupViewHolder>() {
        var selectedIndex = 0

        override fun getItemCount(): Int = episodeGroups.size

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): GroupViewHolder {
            val view = LayoutInflater.from(parent.context).inflate(
                R.layout.item_group_tab,
                parent,
                false,
            ) as TextView
            return GroupViewHolder(view)
        }

        override fun onBindViewHolder(holder: GroupViewHolder, position: Int) {
            val group = episodeGroups[position]
            // The label runs from the first to the last idx in the group, for example "31-60", or
            // "60-31" in descending order. chunked never yields an empty chunk, so first() and
            // last() always find an element.
            holder.title.text = "${group.first().idx}-${group.last().idx}"
            holder.title.isSelected = position == selectedIndex
        }

        inner class GroupViewHolder(val title: TextView) : RecyclerView.ViewHolder(title)
    }

    companion object {
        const val GROUP_SIZE = 30
        const val NUMBER_LENGTH = 4
        const val NUMBER_TIMEOUT_MS = 1200L
        const val EXTRA_SERIES_ID = "tid"
        const val EXTRA_EPISODE_ID = "aid"

        /**
         * Opens the screen for the given series id under the same extra key that onCreate reads.
         */
        fun start(context: Context, tid: Int) {
            context.startActivity(Intent(context, SeriesActivity::class.java).putExtra(EXTRA_SERIES_ID, tid))
        }
    }
}
