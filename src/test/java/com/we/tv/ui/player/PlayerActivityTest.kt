/*
 * Checks the player under Robolectric, with media3 instrumented and AudioTrack replaced by
 * PacedAudioTrack so that playback position follows the fake clock. open() builds PlayerActivity
 * from tid and aid extras and, unless told not to, steps the clock until the player plays.
 * advanceUntil() moves the main looper's clock in 10 ms steps with a short real sleep between
 * them, so the playback thread can keep up and its callbacks run. Keys go through the window's
 * view root, so focus moves as on a device. Audio series 301 has 3 s episodes numbered 301001
 * onward.
 */
package com.we.tv.ui.player

import android.content.Intent
import android.os.Looper
import android.os.SystemClock
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.media3.common.Player
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.test.platform.app.InstrumentationRegistry
import com.we.tv.R
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import stubs.StubServer
import testsupport.TestSupport
import testsupport.TestSupport.app
import java.io.File
import java.time.Duration

/** The player (issue 8) against the stubs/ server: one test per job, then the rules they rest on. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [PacedAudioTrack::class], instrumentedPackages = ["androidx.media3"], qualifiers = "w960dp-h540dp")
class PlayerActivityTest {
    private lateinit var server: StubServer

    @Before
    fun setUp() {
        server = TestSupport.serve()
        TestSupport.signIn()
        InstrumentationRegistry.getInstrumentation().setInTouchMode(false)
    }

    @After
    fun tearDown() = server.close()

    /** Opens the player on an episode and waits until it plays. Audio series 301 has 3 s episodes. */
    private fun open(aid: Int, tid: Int = 301, playing: Boolean = true): ActivityController<PlayerActivity> {
        val intent = Intent(app, PlayerActivity::class.java).putExtra("tid", tid).putExtra("aid", aid)
        val controller = Robolectric.buildActivity(PlayerActivity::class.java, intent).setup().windowFocusChanged(true)
        if (playing) advanceUntil { controller.get().player.isPlaying }
        return controller
    }

    /** Runs the fake clock in 10 ms steps, letting the playback thread and callbacks follow. */
    private fun advanceUntil(timeoutMs: Long = 10_000, condition: () -> Boolean) {
        // The timeout runs on real time, because the fake clock only moves inside this loop.
        val end = System.currentTimeMillis() + timeoutMs
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "condition not met in $timeoutMs ms" }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
            // The real sleep gives the playback thread time to work; idle() then runs what it
            // posted to the main looper.
            Thread.sleep(1)
            shadowOf(Looper.getMainLooper()).idle()
        }
    }

    private fun advance(ms: Long) {
        // The target is taken on the fake clock; stepping in 10 ms can overshoot it by less than
        // one step.
        val until = SystemClock.uptimeMillis() + ms
        advanceUntil { SystemClock.uptimeMillis() >= until }
    }

    /** Sends a remote key to the window, as StartApp does: focus moves as on a device. */
    private fun PlayerActivity.key(code: Int, times: Int = 1) = repeat(times) {
        val now = SystemClock.uptimeMillis()
        window.decorView.viewRootImpl.dispatchInputEvent(KeyEvent(now, now, KeyEvent.ACTION_DOWN, code, 0))
        window.decorView.viewRootImpl.dispatchInputEvent(KeyEvent(now, now, KeyEvent.ACTION_UP, code, 0))
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun PlayerActivity.text(id: Int) = findViewById<TextView>(id).text.toString()
    private fun PlayerActivity.shown(id: Int) = findViewById<View>(id).visibility == View.VISIBLE

    @Test
    fun playsAudioEpisodeFromServerWithPositionAdvancing() {
        val activity = open(301001).get()
        val start = activity.player.currentPosition
        advance(1500)
        // Position should move about as far as the clock did, 1500 ms give or take 300.
        assertEquals(1500.0, (activity.player.currentPosition - start).toDouble(), 300.0)
        // The 3 s episode shows a total time of 00:03.
        assertEquals("00:03", activity.text(R.id.time_total))
        assertTrue(activity.shown(R.id.audio_layer))
        assertEquals("第1章", activity.text(R.id.audio_title))
        assertEquals("三体 有声版", activity.text(R.id.top_series))
    }

    @Test
    fun keysAndOverlayAndPanel() {
        app.prefs.preferences.edit().putBoolean("auto_next", false).commit()
        val activity = open(301001).get()
        // CENTER pauses and shows the overlay.
        activity.key(KeyEvent.KEYCODE_DPAD_CENTER)
        assertFalse(activity.player.playWhenReady)
        assertTrue(activity.shown(R.id.top_bar))
        // On a 3 s episode, one RIGHT seek lands at 2900 ms or more; auto_next is off, so the
        // player stays on this episode.
        activity.key(KeyEvent.KEYCODE_DPAD_RIGHT)
        assertTrue(activity.shown(R.id.seek_indicator))
        assertTrue(activity.player.currentPosition >= 2900)
        activity.key(KeyEvent.KEYCODE_DPAD_LEFT)
        assertEquals(0L, activity.player.currentPosition)
        activity.key(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE)
        assertTrue(activity.player.playWhenReady)
        // After 4.1 s of fake time the overlay has hidden itself.
        advance(4100)
        assertFalse(activity.shown(R.id.top_bar))

        // The panel opens on the selected source chip; DPAD keys reach every chip row, CENTER picks.
        activity.key(KeyEvent.KEYCODE_MENU)
        assertTrue(activity.shown(R.id.episode_panel))
        assertEquals(4, activity.panel.adapter.itemCount)
        val rows = activity.panel.settingsPanel
        assertSame((rows.getChildAt(1) as ViewGroup).getChildAt(0), activity.window.decorView.findFocus())
        // One DOWN goes to the next chip row (child 3); RIGHT twice and CENTER pick the fill
        // resize mode.
        activity.key(KeyEvent.KEYCODE_DPAD_DOWN)
        activity.key(KeyEvent.KEYCODE_DPAD_RIGHT, 2)
        activity.key(KeyEvent.KEYCODE_DPAD_CENTER)
        assertEquals(AspectRatioFrameLayout.RESIZE_MODE_FILL, activity.playerView.resizeMode)
        activity.key(KeyEvent.KEYCODE_DPAD_DOWN)
        // The next row is the speed row (child 5). LEFT four times stops at the first chip
        // whatever the starting chip, so RIGHT three times lands on chip 3, which sets speed 1.5.
        activity.key(KeyEvent.KEYCODE_DPAD_LEFT, 4)
        activity.key(KeyEvent.KEYCODE_DPAD_RIGHT, 3)
        activity.key(KeyEvent.KEYCODE_DPAD_CENTER)
        assertEquals(1.5f, activity.player.playbackParameters.speed)
        assertTrue((rows.getChildAt(5) as ViewGroup).getChildAt(3).isSelected)
        // BACK closes the panel and does not finish the player.
        activity.key(KeyEvent.KEYCODE_BACK)
        assertFalse(activity.shown(R.id.episode_panel))
        assertFalse(activity.isFinishing)

        // Below the chip rows, the episode row starts at the playing episode.
        activity.key(KeyEvent.KEYCODE_MENU)
        // Three DOWNs pass the source, resize and speed rows into the episode row, where focus
        // starts at 301001; RIGHT then CENTER play 301002 and close the panel.
        activity.key(KeyEvent.KEYCODE_DPAD_DOWN, 3)
        activity.key(KeyEvent.KEYCODE_DPAD_RIGHT)
        activity.key(KeyEvent.KEYCODE_DPAD_CENTER)
        assertFalse(activity.shown(R.id.episode_panel))
        advanceUntil { activity.currentItem == 301002 && activity.player.isPlaying }
    }

    @Test
    fun historyWrittenOnPauseAndResumedOnReplay() {
        val controller = open(301002)
        val activity = controller.get()
        advance(1200)
        // Pausing writes the history entry; the first entry is the one just written.
        activity.key(KeyEvent.KEYCODE_DPAD_CENTER)
        val entry = app.history.all.first()
        assertEquals(301002 to 301, entry.aid to entry.tid)
        assertEquals(2, entry.idx)
        assertTrue(entry.positionMs >= 1000)
        assertEquals(3000L, entry.durationMs)
        controller.pause().stop().destroy()

        // Opened again without waiting to play, the player reaches ready at or after the saved
        // position, and the replay keeps a single history entry for this aid.
        val again = open(301002, playing = false).get()
        advanceUntil { again.player.playbackState == Player.STATE_READY }
        assertTrue(again.player.currentPosition >= entry.positionMs)
        assertEquals(1, app.history.all.count { it.aid == 301002 })
    }

    @Test
    fun statsPlaySessionCountsAndReportsPaused() {
        val controller = open(301001)
        val activity = controller.get()
        // 2.1 s of playback gives the session at least one watched second.
        advance(2100)
        val session = app.stats.session!!
        assertEquals(301001, session.aid)
        assertTrue(session.watchedSeconds >= 1)
        activity.key(KeyEvent.KEYCODE_DPAD_CENTER)
        assertTrue(session.paused)
        // A heartbeat sent now reports the session as paused under its play id.
        runBlocking { app.stats.sendHeartbeat() }
        assertEquals("paused", server.heartbeats.last().getString("state"))
        assertEquals(session.playId, server.heartbeats.last().getString("play_id"))
        // Destroying the player ends the stats session.
        controller.pause().stop().destroy()
        assertNull(app.stats.session)
    }

    @Test
    fun autoNextPlaysNextEpisodeAtTheEnd() {
        // auto_next is on by default, and 301003 ends after 3 s, so the player moves on to 301004
        // by itself.
        val activity = open(301003).get()
        // A chip of the open panel keeps focus while the rows are built again for the next episode.
        activity.key(KeyEvent.KEYCODE_MENU)
        // DOWN moves focus to the first chip of row 3, which must keep focus after the rows are
        // rebuilt for the next episode.
        activity.key(KeyEvent.KEYCODE_DPAD_DOWN)
        advanceUntil { activity.currentItem == 301004 && activity.player.isPlaying }
        assertEquals("第4章", activity.text(R.id.top_title))
        assertSame((activity.panel.settingsPanel.getChildAt(3) as ViewGroup).getChildAt(0), activity.window.decorView.findFocus())
    }

    @Test
    fun withoutAutoNextPlaybackStopsAtTheLastFrame() {
        app.prefs.preferences.edit().putBoolean("auto_next", false).commit()
        val activity = open(301003).get()
        // With auto_next off, the player ends and stays on the same episode 500 ms later.
        advanceUntil { activity.player.playbackState == Player.STATE_ENDED }
        advance(500)
        assertEquals(301003, activity.currentItem)
    }

    @Test
    fun failedPlaybackShowsRetryAndNextAndReportsTheError() {
        // Points the fifth series entry's media at a file that does not exist, so loading fails
        // and the error layer shows.
        val series = server.catalogue.getJSONArray("series").getJSONObject(4)
        series.put("media", "missing.wav")
        val activity = open(301001, playing = false).get()
        advanceUntil { activity.shown(R.id.error_layer) }
        val events = File(app.filesDir, "events.json")
        // The failure is kept as an error event with kind "play" in the queue file.
        TestSupport.waitUntil { events.exists() && events.readText().contains("\"kind\":\"play\"") }
        // The media is put back before NEXT, so the next episode can play.
        series.put("media", "tone.wav")
        activity.findViewById<View>(R.id.next_button).performClick()
        advanceUntil { activity.currentItem == 301002 && activity.player.isPlaying }
        assertFalse(activity.shown(R.id.error_layer))
    }

    @Test
    fun sourceSettingPutsItsSourceFirst() {
        // Source 2 is preferred, so the first media URI asks for source=2, and the first chip of
        // the source row is the one labelled 高清.
        app.prefs.preferences.edit().putInt("source_pref", 2).commit()
        val activity = open(101001, tid = 101, playing = false).get()
        advanceUntil { activity.player.currentMediaItem != null }
        assertTrue(activity.player.currentMediaItem!!.localConfiguration!!.uri.toString().endsWith("source=2"))
        val row = activity.panel.settingsPanel.getChildAt(1) as ViewGroup
        assertEquals("高清", (row.getChildAt(0) as TextView).text)
        // Clicking the second source chip reloads the episode with source=1.
        row.getChildAt(1).performClick()
        assertTrue(activity.player.currentMediaItem!!.localConfiguration!!.uri.toString().endsWith("source=1"))
    }
}
