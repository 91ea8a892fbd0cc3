/*
 * Drives the series screen under Robolectric against a stub server that each test starts fresh and
 * signs in to through the app's own client. Each test opens the activity with a series id, in some
 * cases after writing the player's history into shared preferences first. It then reads the title,
 * the buttons, the group tabs and the episode grid through small view helpers. Clicks idle the
 * main looper, so the screen's reaction is in place before the asserts. Launches of the player are
 * read back from the activity's queue of started intents, and preference files the screen writes
 * are checked directly.
 */
package com.we.tv.ui.series

import android.content.Intent
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.media.model.SeriesCard
import app.player.adapter.EpisodeAdapter
import com.we.tv.R
import com.we.tv.ui.player.PlayerActivity
import java.time.Duration
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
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
import testsupport.TestSupport.waitUntil

/** The series screen (issue 7) against the stubs/ server: one test per job, then its rules. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp")
class SeriesActivityTest {
    private lateinit var server: StubServer

    @Before
    fun setUp() {
        // serve() must run before signIn(): it points api_base at this server, so the handshake
        // and every later load reach it.
        server = TestSupport.serve()
        TestSupport.signIn()
    }

    @After
    fun tearDown() = server.close()

    /**
     * Passes the series id as the "tid" extra and runs the activity through setup. With loaded
     * true it waits until series_content is visible; a test that expects a load error passes
     * false, so this wait does not time out.
     */
    private fun open(tid: Int, loaded: Boolean = true): SeriesActivity {
        val intent = Intent(TestSupport.app, SeriesActivity::class.java).putExtra("tid", tid)
        val activity = Robolectric.buildActivity(SeriesActivity::class.java, intent).setup().get()
        if (loaded) waitUntil { activity.findViewById<View>(R.id.series_content).visibility == View.VISIBLE }
        return activity
    }

    /** History of series 101, most recent first, as the player writes it. */
    private fun watched(vararg idx: Int) {
        val entries = JSONArray()
        // Each entry gets aid 101000 + idx, so watched(35, 2) writes aids 101035 and then 101002,
        // keeping the argument order.
        for (i in idx) entries.put(JSONObject().put("aid", 101000 + i).put("tid", 101).put("idx", i))
        // commit() writes synchronously, so the history is stored before open() builds the
        // activity.
        TestSupport.app.getSharedPreferences("wetv_history", 0).edit().putString("entries", entries.toString()).commit()
    }

    private fun SeriesActivity.text(id: Int) = findViewById<TextView>(id).text.toString()
    private fun SeriesActivity.list(id: Int) = findViewById<RecyclerView>(id)
    /**
     * Only tab rows attached as children are read, so the list holds the labels currently laid
     * out.
     */
    private fun SeriesActivity.tabs() = list(R.id.series_groups).let { rv -> (0 until rv.childCount).map { (rv.getChildAt(it) as TextView).text.toString() } }
    private fun SeriesActivity.episodes() = list(R.id.series_episodes).adapter as EpisodeAdapter
    /**
     * Idles the main looper after the click, so work the click posts runs before the caller
     * asserts.
     */
    private fun SeriesActivity.click(id: Int) = findViewById<View>(id).performClick().also { shadowOf(Looper.getMainLooper()).idle() }
    /**
     * Consumes one started intent per call, so two plays need two calls; a missing tid or aid
     * extra reads as 0.
     */
    private fun SeriesActivity.played(): Pair<Int, Int> {
        val intent = shadowOf(this).nextStartedActivity
        assertEquals(PlayerActivity::class.java.name, intent.component!!.className)
        return intent.getIntExtra("tid", 0) to intent.getIntExtra("aid", 0)
    }

    @Test
    fun showsSeriesWithCountAndAudioMark() {
        val activity = open(301)
        assertEquals("三体 有声版", activity.text(R.id.series_title))
        assertEquals("有声书", activity.text(R.id.series_channel))
        assertEquals("4 集 · 音频", activity.text(R.id.series_meta))
        assertTrue(activity.findViewById<View>(R.id.series_play).hasFocus())
    }

    @Test
    fun loadErrorShowsMessageAndRetryLoadsAgain() {
        // The stub catalogue has no series 999, so the screen is expected to show the error state
        // instead of content.
        val activity = open(999, loaded = false)
        waitUntil { activity.findViewById<View>(R.id.status_retry).isShown }
        assertEquals("剧集不存在", activity.text(R.id.status_message))
        assertTrue(activity.findViewById<View>(R.id.status_retry).isFocused)
        // Copies the catalogue entry at index 2 through its JSON text, so the original entry is
        // not changed. It gives the copy tid 999 and appends it, so the retry must show that
        // entry's title.
        server.catalogue.getJSONArray("series").put(JSONObject(server.catalogue.getJSONArray("series").getJSONObject(2).toString()).put("tid", 999))
        activity.click(R.id.status_retry)
        waitUntil { activity.findViewById<View>(R.id.series_content).visibility == View.VISIBLE }
        assertEquals("老友记 Friends", activity.text(R.id.series_title))
        assertFalse(activity.findViewById<View>(R.id.status_retry).isShown)
    }

    @Test
    fun episodesInGroupsOfThirtyWithWatchedMarks() {
        // Episode 35 is the most recent and episode 2 the older one; 65 episodes in groups of 30
        // give the three tabs below.
        watched(35, 2)
        val activity = open(101)
        assertEquals(listOf("1-30", "31-60", "61-65"), activity.tabs())
        // The group of the last watched episode is open; its entry is selected, both are marked.
        assertEquals(31, activity.episodes().items.first().idx)
        val grid = activity.list(R.id.series_episodes)
        // Position 4 in the 31-60 group is episode 31 + 4 = 35.
        val last = grid.findViewHolderForAdapterPosition(4)!!.itemView
        assertEquals("第35集", last.findViewById<TextView>(R.id.episode_title).text.toString())
        assertTrue(last.isSelected && last.findViewById<View>(R.id.episode_watched).isShown)
        // Position 5 is episode 36, which has no history entry.
        assertFalse(grid.findViewHolderForAdapterPosition(5)!!.itemView.findViewById<View>(R.id.episode_watched).isShown)
        // Focus alone switches the grid to the third group; no click is needed.
        activity.list(R.id.series_groups).findViewHolderForAdapterPosition(2)!!.itemView.requestFocus()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals((61..65).toList(), activity.episodes().items.map { it.idx })
        // watchedIds holds the aids of every history entry, whichever group is open.
        assertEquals(setOf(101035, 101002), activity.episodes().watchedIds)
    }

    @Test
    fun sortTogglesPerSeriesAndReopensLastWatchedGroup() {
        watched(35)
        val activity = open(101)
        assertEquals("正序", activity.text(R.id.series_sort))
        activity.click(R.id.series_sort)
        // The order is stored per series, keyed by tid, in the "wetv" preferences.
        assertTrue(TestSupport.app.getSharedPreferences("wetv", 0).getBoolean("sort_desc_101", false))
        assertEquals("倒序", activity.text(R.id.series_sort))
        // In descending order the groups count down from 65: 65-36, 35-6, 5-1, so the short group
        // is now the last one and holds 5 episodes.
        assertEquals(listOf("65-36", "35-6", "5-1"), activity.tabs())
        // Episode 35 now heads the second group, which is open and whose tab is selected.
        assertEquals(35, activity.episodes().items.first().idx)
        assertTrue(activity.list(R.id.series_groups).getChildAt(1).isSelected)
        activity.click(R.id.series_sort)
        // Toggling back restores ascending groups and again opens the group holding episode 35.
        assertEquals(listOf("1-30", "31-60", "61-65"), activity.tabs())
        assertEquals(31, activity.episodes().items.first().idx)
    }

    @Test
    fun favouriteTogglesAndButtonTextFollows() {
        val activity = open(102)
        val prefs = TestSupport.app.getSharedPreferences("wetv_favorites", 0)
        assertEquals("收藏", activity.text(R.id.series_favorite))
        activity.click(R.id.series_favorite)
        assertEquals("已收藏", activity.text(R.id.series_favorite))
        // Favourites are a JSON array under "items"; the object at index 0 is the series just
        // added.
        assertEquals(102, JSONArray(prefs.getString("items", null)).getJSONObject(0).getInt("tid"))
        activity.click(R.id.series_favorite)
        assertEquals("收藏", activity.text(R.id.series_favorite))
        // Removing the last favourite leaves an empty array under the key.
        assertEquals(0, JSONArray(prefs.getString("items", null)).length())
    }

    @Test
    fun favouriteToggleMatchesOnTidAndAddsFirst() {
        val store = TestSupport.app.favorites
        store.toggle(SeriesCard(1, "a", "", "", 1, "video"))
        store.toggle(SeriesCard(2, "b", "", "", 1, "video"))
        // New favourites go to the front, so tid 2 comes before tid 1.
        assertEquals(listOf(2, 1), store.loadFavorites().map { it.tid })
        // Same tid with a different name and count is treated as the same series, so this toggle
        // removes tid 1.
        store.toggle(SeriesCard(1, "renamed", "", "", 9, "video"))
        assertEquals(listOf(2), store.loadFavorites().map { it.tid })
    }

    @Test
    fun playContinuesHistoryAndGridClickPlaysThatEpisode() {
        watched(35)
        val activity = open(101)
        assertEquals("继续播放 第35集", activity.text(R.id.series_play))
        activity.click(R.id.series_play)
        assertEquals(101 to 101035, activity.played())
        // Grid position 1 in the 31-60 group is episode 32, aid 101032.
        activity.list(R.id.series_episodes).findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        assertEquals(101 to 101032, activity.played())
    }

    @Test
    fun playWithoutHistoryStartsFirstEpisodeInEitherOrder() {
        val activity = open(101)
        assertEquals("开始播放", activity.text(R.id.series_play))
        activity.click(R.id.series_play)
        // With no history the first episode, aid 101001, is played.
        assertEquals(101 to 101001, activity.played())
        // After switching to descending order, play still starts episode 1, not the first item
        // shown.
        activity.click(R.id.series_sort)
        activity.click(R.id.series_play)
        assertEquals(101 to 101001, activity.played())
    }

    @Test
    fun digitKeysShowLastFourAndClearAfterLastKey() {
        val activity = open(103)
        val number = activity.findViewById<TextView>(R.id.series_number)
        val looper = shadowOf(Looper.getMainLooper())
        // KEYCODE_1 to KEYCODE_4 are consecutive codes, so this sends the digits 1 to 4 with no
        // delay between them.
        for (code in KeyEvent.KEYCODE_1..KeyEvent.KEYCODE_4) activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, code))
        looper.idleFor(Duration.ofMillis(1000))
        // A fifth digit sent one second later still extends the same number, and the display keeps
        // only its last four digits.
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_5))
        looper.idleFor(Duration.ofMillis(1000))
        assertTrue(number.isShown)
        assertEquals("2345", number.text.toString())
        // The number, still shown 1000 ms after the last key, is hidden by 1200 ms.
        looper.idleFor(Duration.ofMillis(200))
        assertFalse(number.isShown)
    }
}
