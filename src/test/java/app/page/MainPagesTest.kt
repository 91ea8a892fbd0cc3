/*
 * Drives the main screen under Robolectric against a local stub server, checking the home page's
 * rows, the search page's keyboard, delay and states, and a channel page's grid. Each test starts
 * MainActivity with start, waits for the rail to fill, and reaches pages through open; card and
 * started click a card and read the intent it launched. History is seeded before start through
 * remember, and catalogue entries are taken off the server and put back to force error and retry
 * states.
 */
package app.page

import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.data.HistoryEntry
import app.dialog.BrandBadgeDrawable
import app.media.model.EpisodeCard
import app.media.model.SeriesCard
import app.rows.CardAdapter
import app.rows.Row
import app.rows.RowAdapter
import com.we.tv.R
import com.we.tv.ui.main.MainActivity
import com.we.tv.ui.player.PlayerActivity
import com.we.tv.ui.series.SeriesActivity
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stubs.StubServer
import testsupport.TestSupport
import testsupport.TestSupport.app
import testsupport.TestSupport.waitUntil
import java.time.Duration

/** Home, search and channel pages of the main screen (issue 5), against the stubs/ server. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h720dp")
class MainPagesTest {
    private lateinit var server: StubServer
    private lateinit var activity: MainActivity
    private val content get() = activity.findViewById<ViewGroup>(R.id.content)

    @Before
    fun setUp() {
        server = TestSupport.serve()
        // Without the update entry the server offers no update, so no update flow starts during
        // these tests.
        server.catalogue.remove("update")
        TestSupport.signIn()
    }

    @After
    fun tearDown() = server.close()

    private fun start(loaded: Boolean = true) {
        // setup() takes the activity through create, start and resume, so its start-up loading
        // begins here.
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val rail = activity.findViewById<RecyclerView>(R.id.rail)
        // A bound holder at rail position 7 means the rail holds at least eight items, which needs
        // the channels loaded and the rail rebuilt; a test expecting a failed load passes loaded =
        // false and skips the wait.
        if (loaded) waitUntil { rail.visibility == View.VISIBLE && rail.findViewHolderForAdapterPosition(7) != null }
    }

    /** Focuses and clicks the rail item of the route, and gives the page's view. */
    private fun open(route: String): View {
        val rail = activity.findViewById<RecyclerView>(R.id.rail)
        val index = activity.railAdapter.items.indexOfFirst { it.route == route }
        waitUntil { rail.findViewHolderForAdapterPosition(index) != null }
        // Focus is requested before the click, as with a remote; the page's view is read straight
        // after the click, with no idling in between.
        rail.findViewHolderForAdapterPosition(index)!!.itemView.apply { requestFocus() }.performClick()
        return content.getChildAt(0)
    }

    /**
     * Advances the main looper's clock by ms and runs what falls due, so tests can step through
     * the search delay one millisecond at a time.
     */
    private fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /**
     * The aid packs series and episode: entry(101, 3) gets aid 101003 with tid 101 and episode
     * index 3.
     */
    private fun entry(tid: Int, idx: Int) =
        HistoryEntry(tid * 1000 + idx, tid, idx, "第${idx}集", "剧$tid", "", "video", 30_000, 120_000, 0)

    private fun remember(vararg entries: HistoryEntry) {
        // New entries go in front of the stored list in the order given, so the first argument
        // ends up first.
        app.history.loadEntries().addAll(0, entries.toList())
        app.history.save(app.history.loadEntries())
    }

    private fun homeRows(): RecyclerView = (content.getChildAt(0) as ViewGroup).getChildAt(0) as RecyclerView

    private fun RecyclerView.card(row: Int, item: Int): View {
        // Scrolling makes the outer row get bound; the row_list inside that row then holds the
        // cards.
        scrollToPosition(row)
        waitUntil { findViewHolderForAdapterPosition(row) != null }
        val list = findViewHolderForAdapterPosition(row)!!.itemView.findViewById<RecyclerView>(R.id.row_list)
        waitUntil { list.findViewHolderForAdapterPosition(item) != null }
        return list.findViewHolderForAdapterPosition(item)!!.itemView
    }

    /**
     * Each call takes the next intent off Robolectric's queue, so successive calls return
     * successive launches.
     */
    private fun started() = shadowOf(activity).nextStartedActivity

    @Test
    fun homeShowsBannersContinueAndServerRowsAndOpensCards() {
        // Series 101 has two entries here; only the first given, 101003, should reach the continue
        // row, next to 102001.
        remember(entry(101, 3), entry(101, 2), entry(102, 1))
        start()
        val rows = homeRows()
        val adapter = rows.adapter as RowAdapter
        assertEquals(listOf("banners", "continue", "hot", "new", "audio"), adapter.rows.map { it.key })
        val continued = adapter.rows[1] as Row.Titled
        assertEquals("继续观看", continued.title)
        assertEquals(listOf(101003, 102001), continued.items.map { (it as EpisodeCard).aid })
        // Covers come through Glide: the badge placeholder is replaced by the loaded image.
        val cover = rows.card(0, 0).findViewById<ImageView>(R.id.image)
        waitUntil { cover.drawable != null && cover.drawable !is BrandBadgeDrawable }
        // Row 0, card 0 is a banner for series 101, which opens the series screen rather than the
        // player.
        rows.card(0, 0).performClick()
        val series = started()
        assertEquals(SeriesActivity::class.java.name, series.component!!.className)
        assertEquals(101, series.getIntExtra("tid", 0))
        // Row 3 is the new row; its first card is an episode from the stub catalogue and goes
        // straight to the player.
        rows.card(3, 0).performClick()
        val play = started()
        assertEquals(PlayerActivity::class.java.name, play.component!!.className)
        assertEquals(101065, play.getIntExtra("aid", 0))
        // The continue row follows the history when home is shown again.
        remember(entry(201, 1))
        open("search")
        open("home")
        assertEquals(3, ((homeRows().adapter as RowAdapter).rows[1] as Row.Titled).items.size)
    }

    @Test
    fun continueRowKeepsFirstEntryPerSeriesAtMostFifteen() {
        // The stored list becomes (1,2) … (20,2) then (1,1); series 1 keeps its first entry, aid
        // 1002, and only series 1 to 15 fit.
        remember(*(1..20).map { entry(it, 2) }.toTypedArray(), entry(1, 1))
        start()
        val items = ((homeRows().adapter as RowAdapter).rows[1] as Row.Titled).items.map { it as EpisodeCard }
        assertEquals((1..15).toList(), items.map { it.tid })
        assertEquals(1002, items[0].aid)
    }

    @Test
    fun homeErrorShowsMessageAndRetryLoads() {
        val home = server.catalogue.remove("home") as JSONObject
        start(loaded = false)
        val message = content.findViewById<TextView>(R.id.status_message)
        waitUntil { message.isShown && message.text.isNotEmpty() }
        assertTrue(message.text.startsWith("请求格式错误"))
        server.catalogue.put("home", home)
        content.findViewById<View>(R.id.status_retry).performClick()
        // Four rows, not five: no history was stored, so there is no continue row.
        waitUntil { (homeRows().adapter as RowAdapter).itemCount == 4 }
        assertTrue(!message.isShown)
    }

    private fun search(): Pair<TextView, CardAdapter> {
        val page = open("search")
        waitUntil { page.hasFocus() }
        val results = page.findViewById<RecyclerView>(R.id.search_results)
        return page.findViewById<TextView>(R.id.search_section) to results.adapter as CardAdapter
    }

    private fun key(label: String) {
        val keys = content.findViewById<RecyclerView>(R.id.search_keys)
        // The key grid holds A–Z at 0–25, then 1–9 at 26–34 and 0 at 35; "C" maps to 2 and "9" to
        // 25 + 9 = 34.
        val index = if (label == "0") 35 else if (label[0].isDigit()) 25 + (label[0] - '0') else label[0] - 'A'
        waitUntil { keys.findViewHolderForAdapterPosition(index) != null }
        keys.findViewHolderForAdapterPosition(index)!!.itemView.performClick()
    }

    private fun remote(code: Int) {
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, code))
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, code))
    }

    @Test
    fun searchTypesWithKeysAndRemoteThenShowsSeriesBeforeEpisodes() {
        start()
        val (section, results) = search()
        waitUntil { results.itemCount == 4 }
        assertEquals("热门推荐", section.text.toString())
        key("C")
        // One millisecond short of 350 ms the search has not run and the hot list still shows; the
        // next millisecond sends it.
        idle(349)
        assertEquals("热门推荐", section.text.toString())
        idle(1)
        waitUntil { section.text.contains("（") }
        assertEquals("剧集 / 单集（13）", section.text.toString())
        assertTrue(results.items[0] is SeriesCard && results.items[1] is EpisodeCard)
        // A hardware letter key appends to the same query that the on-screen keys build.
        remote(KeyEvent.KEYCODE_S)
        assertEquals("CS", content.findViewById<TextView>(R.id.search_query).text.toString())
        idle(350)
        waitUntil { section.text.toString() == "剧集 / 单集（1）" }
        assertEquals("CSI 犯罪现场", (results.items[0] as SeriesCard).name)
    }

    @Test
    fun searchQueryEditingEmptyAndErrorStates() {
        start()
        val (section, results) = search()
        val query = content.findViewById<TextView>(R.id.search_query)
        val message = content.findViewById<TextView>(R.id.status_message)
        "ABCDEFGHIJKLMNOPQ".forEach { key(it.toString()) }
        // Sixteen letters fill the query, so the seventeenth key and the remote digit are both
        // dropped.
        remote(KeyEvent.KEYCODE_9)
        assertEquals("ABCDEFGHIJKLMNOP", query.text.toString())
        remote(KeyEvent.KEYCODE_DEL)
        // The remote delete key and the on-screen delete button each remove one character: 16 − 2
        // = 14.
        content.findViewById<View>(R.id.search_delete).performClick()
        assertEquals("ABCDEFGHIJKLMN", query.text.toString())
        idle(350)
        waitUntil { message.isShown }
        assertEquals("没有找到相关内容", message.text.toString())
        content.findViewById<View>(R.id.search_clear).performClick()
        waitUntil { section.text.toString() == "热门推荐" && results.itemCount == 4 && !message.isShown }
        // A failed search offers a retry, which runs the search again.
        val series = server.catalogue.remove("series")
        key("C")
        idle(350)
        waitUntil { message.isShown && content.findViewById<View>(R.id.status_retry).isShown }
        server.catalogue.put("series", series)
        content.findViewById<View>(R.id.status_retry).performClick()
        waitUntil { section.text.toString() == "剧集 / 单集（13）" }
        assertTrue(!message.isShown)
    }

    @Test
    fun channelPageShowsItsSeriesInFourColumnsAndOpensOne() {
        start()
        val page = open("channel:1")
        assertEquals("电视剧", page.findViewById<TextView>(R.id.page_title).text.toString())
        assertEquals("共 3 部", page.findViewById<TextView>(R.id.page_subtitle).text.toString())
        val grid = page.findViewById<RecyclerView>(R.id.page_grid)
        // Four columns per row; position 1 is the second card, series 102.
        assertEquals(4, (grid.layoutManager as GridLayoutManager).spanCount)
        waitUntil { grid.findViewHolderForAdapterPosition(2) != null }
        grid.findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        assertEquals(102, started().getIntExtra("tid", 0))
    }
}
