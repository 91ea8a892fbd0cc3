/*
 * Displays the home screen as vertical rows of cards inside a frame that also holds a status view
 * for loading and errors. load fetches HomeData through host.app.content on the host scope, stores
 * it in content and rebuilds all rows with buildRows. After that, onShow only refreshes the
 * continue row from watch history. Clicking a card opens the series screen or the player.
 */
package app.page

import android.view.KeyEvent
import android.view.View
import android.widget.FrameLayout
import androidx.recyclerview.widget.LinearLayoutManager
import app.media.model.ApiException
import app.media.model.EpisodeCard
import app.media.model.HomeData
import app.media.model.SeriesCard
import app.rows.Row
import app.rows.RowAdapter
import app.ui.StatusView
import app.util.dpToPx
import app.util.app
import com.we.tv.R
import com.we.tv.ui.main.MainActivity
import com.we.tv.ui.player.PlayerActivity
import com.we.tv.ui.series.SeriesActivity
import com.we.tv.ui.widget.TvRecyclerView
import kotlinx.coroutines.launch
import app.ui.Page

class HomePage(
    private val host: MainActivity
) : Page {

    /**
     * A getter, because frame is declared below; a stored property would read frame before it is
     * assigned.
     */
    override val view get() = frame

    private val frame = FrameLayout(host)

    /**
     * Stays null until a load succeeds; buildRows and onShow do nothing while it is null.
     */
    private var content: HomeData? = null

    private val rowAdapter = RowAdapter { item ->
        when (item) {
            is SeriesCard -> SeriesActivity.start(host, item.tid)
            is EpisodeCard -> PlayerActivity.start(host, item.tid, item.aid)
        }
    }

    private val recycler = TvRecyclerView(host, null).apply {
        setLayoutManager(LinearLayoutManager(host))
        setAdapter(rowAdapter)
    }

    private val statusView = StatusView(frame)
    private var firstLoad = true

    init {
        recycler.setClipToPadding(false)
        // A 60dp bottom padding with clipping off lets the last row scroll clear of the screen
        // edge.
        recycler.setPadding(0, 0, 0, host.dpToPx(60))
        recycler.setFocusAlignOffset(host.dpToPx(4))

        recycler.setBlockedDirections(
            setOf(View.FOCUS_DOWN, View.FOCUS_RIGHT)
        )

        frame.addView(recycler, 0, FrameLayout.LayoutParams(-1, -1))

        // The first fetch is not forced, so content.home may serve what it already has.
        load(false)
    }

    /**
     * If both the old and the new continue row exist, only that row is swapped. If exactly one of
     * them exists, the row is appearing or vanishing, so every row is rebuilt. If neither exists,
     * nothing changes.
     */
    override fun onShow() {
        content
            ?.let {
                continueRow()
                    .run {
                        val index = rowAdapter.rows
                            .indexOfFirst { row ->
                                row.key == "continue"
                            }

                        if (index >= 0 && this != null) {
                            // Compared with equals, so an unchanged history causes no redraw.
                            if (rowAdapter.rows[index] != this) {
                                rowAdapter.rows = rowAdapter.rows.toMutableList().also { rows ->
                                    rows[index] = this
                                }

                                rowAdapter.notifyItemChanged(index)
                            }
                        } else if (index >= 0 || this != null)
                            rowAdapter.submitRows(buildRows())
                    }
            }
    }

    /**
     * Row order: banners when present, then the continue row, then each server row that has items.
     * Without content the result is empty.
     */
    private fun buildRows()
        = content
            ?.let { content ->
                ArrayList<Row>()
                    .also { rows ->
                        if (content.banners.isNotEmpty())
                            rows += Row.Cards("banners", content.banners)

                        continueRow()?.also { rows += it }

                        rows.addAll(content.rows.filter { it.items.isNotEmpty() }.map { r -> Row.Titled(r.key, r.title, r.items) })
                    }
            }
            .orEmpty()

    /**
     * History is read while holding its lock. distinctBy keeps the first entry for each tid, and
     * the list is capped at 15; an empty result means no row.
     */
    private fun continueRow()
        = host.app.history
            .run {
                synchronized(this) {
                    loadEntries()
                        .distinctBy { it.tid }
                        .take(15)
                }
            }
            .map { it.toProgressItem() }
            .takeIf { it.isNotEmpty() }
            ?.let { entries ->
                Row.Titled(
                    key = "continue",
                    title = host.getString(R.string.row_continue),
                    items = entries
                )
            }

    fun load(force: Boolean) {
        statusView.showLoading()

        host.scope.launch {
            try {
                content = host.app.content
                    .home(force)
                statusView.hide()

                rowAdapter.rows = buildRows()
                rowAdapter.notifyDataSetChanged()

                // Chrome is shown once, posted so it runs after the recycler has handled the new
                // rows.
                if (firstLoad) {
                    firstLoad = false
                    recycler.post { host.showChrome() }
                }
            } catch (e: ApiException) {
                // Retry forces a fresh fetch rather than a cached one.
                statusView.showError(e.message.orEmpty()) { load(true) }
            }
        }
    }

    /**
     * When there are no rows, focus goes to the status view's retry control, and that call
     * supplies the result.
     */
    override fun restoreFocus()
        = if (rowAdapter.itemCount > 0) {
            recycler.focusPosition(recycler.lastFocusedPosition)
            true
        } else statusView.focusRetry()

    override fun onKey(keyCode: Int, event: KeyEvent)
        = false
}
