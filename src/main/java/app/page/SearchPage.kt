/*
 * Runs a TV search screen where the query is typed with an on-screen key grid, remote digit and
 * letter keys, or delete and clear buttons, all of which go through setQuery. setQuery shows the
 * text and either loads suggestions at once when the query is empty or schedules a search 350 ms
 * later, replacing any pending one. search and showSuggestions share searchJob, so whichever
 * starts last cancels the other, and both fill the same result grid through displayResults.
 */
package app.page

import android.os.Handler
import android.os.Looper
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.media.model.ApiException
import app.media.model.CardItem
import app.media.model.EpisodeCard
import app.media.model.SeriesCard
import app.rows.CardAdapter
import app.rows.SpacingDecoration
import app.ui.StatusView
import app.util.dpToPx
import app.util.app
import com.we.tv.R
import com.we.tv.ui.main.MainActivity
import com.we.tv.ui.player.PlayerActivity
import com.we.tv.ui.series.SeriesActivity
import com.we.tv.ui.widget.TvRecyclerView
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import app.ui.Page

/**
 * Search page with a 6-column key grid and a 3-column result grid.
 * Searches are debounced while the query is typed.
 */
class SearchPage(private val host: MainActivity) : Page {

    override val view: View = LayoutInflater.from(host)
        .inflate(R.layout.page_search, null)

    override fun onKey(keyCode: Int, event: KeyEvent): Boolean {
        // Returns false while the page lacks focus, leaving the key unconsumed for other handlers.
        if (!view.hasFocus()) return false
        // Digit and letter keys type into the query, DEL removes the last character
        val ch = when (keyCode) {
            in KeyEvent.KEYCODE_0..KeyEvent.KEYCODE_9 -> '0' + (keyCode - KeyEvent.KEYCODE_0)
            in KeyEvent.KEYCODE_A..KeyEvent.KEYCODE_Z -> 'A' + (keyCode - KeyEvent.KEYCODE_A)
            // DEL is consumed even when the query is already empty.
            KeyEvent.KEYCODE_DEL -> {
                deleteLastChar()
                return true
            }
            else -> return false
        }
        // Remote letters arrive as uppercase, e.g. KEYCODE_C gives 'A' + 2 = 'C', which matches
        // the on-screen key labels.
        appendChar(ch.toString())
        return true
    }

    private val queryView  = view.findViewById<TextView>(R.id.search_query)
    private val keysList   = view.findViewById<TvRecyclerView>(R.id.search_keys)
    private val sectionView = view.findViewById<TextView>(R.id.search_section)
    private val resultsList = view.findViewById<TvRecyclerView>(R.id.search_results)
    private val resultBox = StatusView(view.findViewById(R.id.search_result_box))

    private val resultAdapter = CardAdapter(
        { item ->
            when (item) {
                is SeriesCard -> SeriesActivity.start(host, item.tid)
                is EpisodeCard -> PlayerActivity.start(host, item.tid, item.aid)
                else -> {}
            }
        },
        true,
    )

    private val handler = Handler(Looper.getMainLooper())
    /**
     * Declared before init, whose showSuggestions call assigns this job; declaring it after init
     * would reset it to null and lose the running job.
     */
    private var searchJob: Job? = null
    private val debounceRunnable = Runnable { search() }

    private var query = ""

    init {
        // Key grid
        keysList.layoutManager = GridLayoutManager(host, 6)
        // Each key passes its label text, so on-screen and remote input both go through
        // appendChar.
        keysList.adapter = KeyAdapter(KEYS) { appendChar(it) }
        keysList.setBlockedDirections(setOf(View.FOCUS_UP))
        keysList.setRememberFocus(false)

        // Result grid
        resultsList.layoutManager = GridLayoutManager(host, 3)
        resultsList.adapter = resultAdapter
        val pad = host.dpToPx(16)
        val gap = host.dpToPx(18)
        resultsList.addItemDecoration(SpacingDecoration(pad, gap))
        // The result grid blocks up, right and down, so left is its only unblocked direction.
        resultsList.setBlockedDirections(setOf(View.FOCUS_RIGHT, View.FOCUS_DOWN, View.FOCUS_UP))

        view.findViewById<View>(R.id.search_delete).setOnClickListener {
            deleteLastChar()
        }
        view.findViewById<View>(R.id.search_clear).setOnClickListener {
            setQuery("")
        }

        // Show suggestions (热门推荐) on open
        showSuggestions()
    }

    override fun onShow() {
    }

    override fun restoreFocus(): Boolean {
        // Focus always returns to the first key ("A") and the method reports success.
        keysList.focusPosition(0)
        return true
    }

    fun deleteLastChar() {
        if (query.isNotEmpty()) setQuery(query.dropLast(1))
    }

    private fun appendChar(ch: String) {
        // Input beyond 16 characters is silently ignored.
        if (query.length < 16) setQuery(query + ch)
    }

    fun setQuery(q: String) {
        query = q
        queryView.text = q
        // Cancels any pending debounced search, so only the last edit within 350 ms triggers a
        // request.
        handler.removeCallbacks(debounceRunnable)
        if (q.isEmpty()) {
            showSuggestions()
        } else {
            handler.postDelayed(debounceRunnable, 350)
        }
    }

    private fun search() {
        // Captures the query so the response can be checked against the query current at the time
        // it arrives.
        val q = query
        // A running request is cancelled before a new one starts, so at most one is in flight.
        searchJob?.cancel()
        searchJob = host.scope.launch {
            try {
                val result = host.app.content.search(q)
                // Drops results when the user edited the query meanwhile; the newer edit has its
                // own scheduled search.
                if (q != query) return@launch  // stale request
                // Series come first, then episodes, in one list whose size is shown in the section
                // title.
                val items = result.series + result.episodes
                val sep = "\uFF08" + items.size + "\uFF09"
                sectionView.text = host.getString(R.string.search_series) + " / " + host.getString(R.string.search_episodes) + sep
                displayResults(items)
                if (items.isEmpty()) resultBox.showMessage(host.getString(R.string.search_empty))
            } catch (e: ApiException) {
                // Retry calls search again, which reads the current query rather than q.
                resultBox.showError(e.message ?: "") { search() }
            }
        }
    }

    private fun showSuggestions() {
        searchJob?.cancel()
        sectionView.setText(host.getString(R.string.search_suggest))
        searchJob = host.scope.launch {
            try {
                val data = host.app.content.home(false)
                // Prefers the row keyed "hot", then the first row, and falls back to banners only
                // when there are no rows.
                val hotRow = data.rows.firstOrNull { it.key == "hot" } ?: data.rows.firstOrNull()
                displayResults(hotRow?.items ?: data.banners)
            } catch (_: ApiException) {
                // A failed suggestion load shows an empty grid without any error message.
                displayResults(emptyList())
            }
        }
    }

    private fun displayResults(items: List<CardItem>) {
        resultBox.hide()
        resultAdapter.setItems(items)
        // Resets the remembered focus position so a new result set is entered from its first card.
        resultsList.setRememberedPosition(0)
        resultsList.scrollToPosition(0)
    }

    /** Key grid adapter — simple TextView buttons. */
    class KeyAdapter(
        @JvmField val keys: List<String>,
        @JvmField val onKeyClick: (String) -> Unit,
    ) : RecyclerView.Adapter<KeyAdapter.KeyViewHolder>() {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): KeyViewHolder {
            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.item_key, parent, false) as TextView
            return KeyViewHolder(view)
        }

        override fun onBindViewHolder(holder: KeyViewHolder, position: Int) {
            holder.label.text = keys[position]
        }

        override fun getItemCount() = keys.size

        inner class KeyViewHolder(
            val label: TextView,
        ) : RecyclerView.ViewHolder(label) {

            init {
                label.setOnClickListener {
                    onKeyClick(label.text.toString())
                }
            }
        }
    }

    companion object {
        /**
         * Holds 36 labels, letters then 1–9 then 0, which fill six rows of the 6-column grid.
         */
        private val KEYS = ('A'..'Z').map { it.toString() } +
            ('1'..'9').map { it.toString() } + "0"
    }
}
