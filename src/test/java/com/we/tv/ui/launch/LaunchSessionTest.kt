/*
 * Checks app start under Robolectric: device id, the launch screen's handshake and its failure
 * states, the stats reporter's heartbeat and event queue, the API client and the content cache.
 * Each test runs against a StubServer from TestSupport.serve() that is closed afterwards, and
 * shares the app object with its prefs, stats, api and content. setUp takes the catalogue's update
 * entry out so heartbeats carry no update, and only the stats test puts it back. Tests point the
 * app at other servers by writing api_base straight into preferences, and step timed behaviour on
 * the main looper's fake clock with idle().
 */
package com.we.tv.ui.launch

import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.os.Build
import android.os.Looper
import android.os.SystemClock
import android.provider.Settings
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import app.core.ViewUtilsKt
import app.media.model.ApiException
import app.stats.StatsReporter
import com.sun.net.httpserver.HttpServer
import com.we.tv.R
import com.we.tv.ui.main.MainActivity
import app.update.UpdateManager
import com.we.tv.update.UpdateActivity
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowSystemClock
import stubs.StubServer
import testsupport.TestSupport
import testsupport.TestSupport.app
import testsupport.TestSupport.waitUntil
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.security.MessageDigest
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Semaphore
import java.util.concurrent.atomic.AtomicInteger
import kotlin.concurrent.thread

/** App start, launch screen and device session (issue 4), against the stubs/ server. */
@RunWith(RobolectricTestRunner::class)
class LaunchSessionTest {
    private lateinit var server: StubServer
    /**
     * The catalogue's update entry, taken out in setUp so no test gets an update prompt unless it
     * puts this back.
     */
    private lateinit var update: JSONObject

    @Before
    fun setUp() {
        server = TestSupport.serve()
        // The cast fails when the catalogue has no update entry, so setUp relies on the stub
        // catalogue always having one.
        update = server.catalogue.remove("update") as JSONObject
    }

    @After
    fun tearDown() = server.close()

    /**
     * setup() runs create, start and resume, so the handshake has begun by the time the activity
     * is returned.
     */
    private fun launch() = Robolectric.buildActivity(LaunchActivity::class.java).setup().get()

    /**
     * Peeking leaves the intent queued, so a later nextStartedActivity still sees it; null means
     * nothing has been started yet.
     */
    private fun started(): String? = shadowOf(app).peekNextStartedActivity()?.component?.className

    /**
     * Moves the main looper's fake clock forward by ms and runs every task that falls due in that
     * span.
     */
    private fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    private fun LaunchActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

    /**
     * commit() writes synchronously, so the new base is stored before the next launch or request
     * reads it.
     */
    private fun setBase(base: String) = app.prefs.preferences.edit().putString("api_base", base).commit()

    @Test
    fun deviceIdIsMadeOnceAndKept() {
        // The first read makes the id: "tv" followed by 30 lowercase hex digits.
        val id = app.prefs.deviceId
        assertTrue(id, id.matches(Regex("tv[0-9a-f]{30}")))
        // Running onCreate again must keep the stored id rather than make a new one.
        app.onCreate()
        assertEquals(id, app.prefs.deviceId)
        // From the Android-ID with maker and model.
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "1234abcd")
        // Dropping the stored id makes the next onCreate derive it again from the Android-ID set
        // above.
        app.prefs.preferences.edit().remove("device_id").commit()
        app.onCreate()
        // Expected id: SHA-256 of "androidId|maker|model", each byte as two hex digits (64 in
        // all), cut to the first 30 and prefixed with "tv".
        val digest = MessageDigest.getInstance("SHA-256").digest("1234abcd|${Build.MANUFACTURER}|${Build.MODEL}".toByteArray())
        assertEquals("tv" + digest.joinToString("") { "%02x".format(it) }.take(30), app.prefs.deviceId)
        // The known-bad Android-ID gives a random id each time it is made.
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "9774d56d682e549c")
        // Two derivations in a row from the same Android-ID must differ, so this id is not taken
        // from the Android-ID.
        val ids = (1..2).map {
            app.prefs.preferences.edit().remove("device_id").commit()
            app.onCreate()
            app.prefs.deviceId
        }
        assertNotEquals(ids[0], ids[1])
    }

    @Test
    fun handshakeStoresSessionAndOpensMain() {
        val screen = launch()
        waitUntil { started() != null }
        // nextStartedActivity takes the intent off the queue, so started() below sees only what
        // the second launch starts.
        assertEquals(MainActivity::class.java.name, shadowOf(app).nextStartedActivity.component?.className)
        assertTrue(screen.isFinishing)
        assertTrue(app.ready)
        assertTrue(app.prefs.token.isNotEmpty())
        // The stub's handshake answer sets the heartbeat interval to 60; the default of 0 would
        // mean it was never stored.
        assertEquals(60, app.prefs.preferences.getInt("heartbeat_interval", 0))
        assertEquals(server.catalogue.getString("announcement"), app.lastAnnouncement)
        // Stats run and have sent app_start.
        waitUntil { server.events.any { it.optString("type") == "app_start" } }
        // A second launch in this process goes straight on.
        val again = launch()
        // Checked without waiting: with app.ready already set, the second launch opens the main
        // screen at once, without a handshake.
        assertEquals(MainActivity::class.java.name, started())
        assertTrue(again.isFinishing)
    }

    @Test
    fun noNetworkShowsNetworkButtonWithoutHandshake() {
        // A null active network makes the device look offline to the launch screen.
        val cm = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        shadowOf(cm).setActiveNetworkInfo(null)
        val screen = launch()
        assertEquals("网络未连接", screen.text(R.id.launch_status))
        assertEquals(View.VISIBLE, screen.findViewById<View>(R.id.launch_network).visibility)
        assertEquals(View.VISIBLE, screen.findViewById<View>(R.id.launch_actions).visibility)
        // The token is still empty, so no handshake was sent.
        assertEquals("", app.prefs.token)
    }

    @Test
    fun failedHandshakeRetriesThenShowsRetry() {
        // Counts the launch screen's handshakes; each answer waits until the test lets it go.
        val tries = AtomicInteger()
        val answers = Semaphore(0)
        // Port 0 picks a free port. The handler holds each request on the semaphore, so the test
        // chooses when each 503 (-1 means no body) goes back.
        val down = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        down.createContext("/api/v1/handshake") { tries.incrementAndGet(); answers.acquire(); it.sendResponseHeaders(503, -1); it.close() }
        down.start()
        setBase("http://127.0.0.1:${down.address.port}")
        val screen = launch()
        // Tries at 0, +1.5 s and +3 s after each failure, on the main looper's clock, then the
        // failure with retry and network buttons.
        val looper = shadowOf(Looper.getMainLooper())
        // Pairs of (tries so far, backoff before the next try): 1500 ms after the first failure
        // and 3000 ms after the second.
        for ((count, backoff) in listOf(1 to 1500L, 2 to 3000L)) {
            waitUntil { tries.get() == count }
            // The fake clock does not move while the test waits, so the retry should be due at
            // exactly failedAt + backoff.
            val failedAt = SystemClock.uptimeMillis()
            answers.release()
            // The failure is handled off the main thread, so wait until the retry has been posted
            // to the main looper before stepping the clock.
            waitUntil { looper.lastScheduledTaskTime.toMillis() >= failedAt + backoff }
            // One millisecond short of the backoff there is no new try; the final millisecond
            // brings it. For example, after a failure at t the second try comes at t + 1500, not
            // at t + 1499.
            idle(backoff - 1)
            assertEquals(count, tries.get())
            idle(1)
        }
        // The third try is the last; once it fails, the action buttons show.
        waitUntil { tries.get() == 3 }
        answers.release()
        waitUntil { screen.findViewById<View>(R.id.launch_actions).visibility == View.VISIBLE }
        // stop(0) shuts the blocking server down at once.
        down.stop(0)
        assertEquals(3, tries.get())
        assertEquals("连接服务器失败", screen.text(R.id.launch_status))
        assertEquals(View.VISIBLE, screen.findViewById<View>(R.id.launch_network).visibility)
        // A disabled device ends at the first answer and hides the network button.
        setBase(server.baseUrl())
        // The stub answers the handshake for this device id as disabled, so the single retry below
        // ends on that answer with no backoff.
        server.disabledDevices.add(app.prefs.deviceId)
        screen.findViewById<View>(R.id.launch_retry).performClick()
        waitUntil { screen.text(R.id.launch_status) == "设备已被停用" }
        assertEquals(View.GONE, screen.findViewById<View>(R.id.launch_network).visibility)
        assertEquals("设备已停用", screen.text(R.id.launch_hint))
        // Retry reconnects.
        server.disabledDevices.clear()
        screen.findViewById<View>(R.id.launch_retry).performClick()
        waitUntil { started() == MainActivity::class.java.name }
    }

    @Test
    fun menuKeyOpensServerAddressDialogAndSavingReconnects() {
        // Nothing listens on port 9 locally, so the handshake fails and the screen stays up for
        // the menu key.
        setBase("http://127.0.0.1:9")
        val screen = launch()
        screen.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU))
        val dialog = ShadowDialog.getLatestDialog()
        val input = dialog.findViewById<EditText>(R.id.dialog_input)
        assertEquals("http://127.0.0.1:9", input.text.toString())
        input.setText(server.baseUrl())
        // The first child of dialog_buttons is the save button; saving stores the base and starts
        // a new handshake against the stub.
        dialog.findViewById<ViewGroup>(R.id.dialog_buttons).getChildAt(0).performClick()
        assertEquals(server.baseUrl(), app.prefs.apiBase)
        waitUntil { started() == MainActivity::class.java.name }
    }

    @Test
    fun statsHeartbeatWhileStartedAndFlushInBackground() {
        // Puts the update back so that heartbeat answers carry it, which the UpdateManager check
        // below relies on.
        server.catalogue.put("update", update)
        TestSupport.signIn()
        // An interval of 1 means one heartbeat per second of fake clock, so each idle(1000) brings
        // one.
        app.prefs.preferences.edit().putInt("heartbeat_interval", 1).commit()
        val heard = mutableListOf<String>()
        app.announcementListeners.add { text: String -> heard.add(text) }
        // A play session with 7 watched seconds, not paused, so the first heartbeat reports
        // "playing".
        app.stats.session = StatsReporter.PlaySession("p1", 101001).apply { watchedSeconds = 7 }
        // A started activity puts the app in the foreground, which is what starts the heartbeat;
        // pause().stop() below sends it to the background.
        val screen = Robolectric.buildActivity(UpdateActivity::class.java).setup()
        idle(1000)
        // heard counts the announcement listener's calls; the first heartbeat's announcement is
        // new, so it is passed on.
        waitUntil { server.heartbeats.size == 1 && heard.size == 1 }
        val beat = server.heartbeats[0]
        assertEquals("playing", beat.getString("state"))
        assertEquals(7, beat.getInt("watched_seconds"))
        // The same announcement again is not handed on; the heartbeat's update reaches UpdateManager.
        app.stats.session!!.paused = true
        idle(1000)
        waitUntil { server.heartbeats.size == 2 }
        assertEquals("paused", server.heartbeats[1].getString("state"))
        // Runs the callbacks the second heartbeat posted, so a repeated announcement would already
        // be in heard.
        idle(0)
        assertEquals(listOf(server.catalogue.getString("announcement")), heard)
        assertTrue(app.updates.state !is UpdateManager.UpdateState.Idle)
        // Going to the background stops the heartbeat and flushes the queue, once the flush that
        // coming to the foreground started has taken its answer (its events left the kept queue).
        val kept = File(app.filesDir, "events.json")
        // The kept queue reads "[]" once the flush started on coming to the foreground has had its
        // answer.
        waitUntil { server.events.isNotEmpty() && kept.readText() == "[]" }
        // This error is only queued while the app stays in the foreground; going to the background
        // flushes it.
        app.stats.reportError("test", "x")
        screen.pause().stop()
        waitUntil { server.events.any { it.optString("kind") == "test" } }
        // Three more seconds at a one-second interval bring no heartbeat, so the heartbeat stopped
        // with the activity.
        idle(3000)
        assertEquals(2, server.heartbeats.size)
    }

    @Test
    fun eventsAreKeptAcrossRestartCappedAndPostedAtTwenty() {
        app.updates.errorListener = null
        val file = File(app.filesDir, "events.json")
        app.stats.reportError("first", "d")
        waitUntil { file.exists() && "first" in file.readText() }
        // A restarted reporter reads the kept queue; past 1000 the oldest goes, and at 20 it posts 100.
        file.writeText(JSONArray((0 until 1000).map { JSONObject().put("type", "error").put("kind", "k$it") }).toString())
        // A new reporter on the same api, prefs and scope reads events.json when it is built.
        val restarted = StatsReporter(app, app.api, app.prefs, app.scope)
        TestSupport.signIn()
        // One more event over the cap drops k0, and the post sends the oldest 100, k1 to k100.
        restarted.reportError("last", "d")
        waitUntil { server.events.size == 100 }
        assertEquals("k1", server.events[0].getString("kind"))
        assertEquals("k100", server.events[99].getString("kind"))
    }

    @Test
    fun unauthorizedSendsAppBackThroughLaunch() {
        // A ready app with a token the server does not know stands in for a session that has run
        // out.
        app.ready = true
        app.prefs.token = "stale"
        // Passing true forces a request past the cache, so the server's 401 is what comes back.
        val e = assertThrows(ApiException::class.java) { runBlocking { app.content.home(true) } }
        assertEquals(401, e.status)
        // Runs the restart that the 401 posted to the main looper.
        idle(0)
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(LaunchActivity::class.java.name, intent.component?.className)
        // Both flags must be set; masking ignores any other flags on the intent.
        val flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        assertEquals(flags, intent.flags and flags)
        assertFalse(app.ready)
    }

    @Test
    fun apiClientReadsEnvelopeAndNeverFallsBackToPlainHttp() {
        // A server that drops the TLS hello: a network error, and the request is not sent over plain HTTP.
        val firstBytes = CopyOnWriteArrayList<Int>()
        // A plain socket with no TLS. Its thread records the first byte of each connection and
        // closes the connection at once.
        val raw = ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"))
        // When raw is closed, accept() throws and runCatching ends the loop and the thread.
        thread { runCatching { while (true) raw.accept().use { firstBytes.add(it.getInputStream().read()) } } }
        setBase("https://127.0.0.1:${raw.localPort}")
        val tls = assertThrows(ApiException::class.java) { runBlocking { app.api.get("/api/v1/home", emptyMap()) } }
        raw.close()
        assertEquals("network", tls.code)
        // Exactly one connection came in, so after the TLS failure the client did not try again
        // some other way.
        assertEquals(listOf(0x16), firstBytes.toList())
        setBase(server.baseUrl())
        // There is no signIn here, so the test makes the handshake itself to get a token.
        val data = runBlocking { app.api.post("/api/v1/handshake", ViewUtilsKt.buildDeviceInfo(app, app.prefs.deviceId)) }
        app.prefs.token = data.getString("token")
        assertEquals(101, runBlocking { app.api.get("/api/v1/series", mapOf("tid" to 101)) }.getJSONObject("series").getInt("tid"))
        // An unknown series comes back as the error envelope: code, message and HTTP status end up
        // on the ApiException.
        val e = assertThrows(ApiException::class.java) { runBlocking { app.api.get("/api/v1/series", mapOf("tid" to 999)) } }
        assertEquals("not_found", e.code)
        assertEquals("剧集不存在", e.message)
        assertEquals(404, e.status)
    }

    @Test
    fun repositoryCachesFiveMinutesUnlessForced() {
        TestSupport.signIn()
        val first = runBlocking { app.content.home() }
        server.catalogue.put("announcement", "新公告")
        // Within the cache time the very same object comes back, so the changed announcement is
        // not fetched.
        assertSame(first, runBlocking { app.content.home() })
        // A forced load fetches afresh and restarts the five minutes from now.
        assertEquals("新公告", runBlocking { app.content.home(true) }.announcement)
        server.catalogue.put("announcement", "再换")
        // Four minutes after the forced load the cached page still serves the older announcement.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(4))
        assertEquals("新公告", runBlocking { app.content.home() }.announcement)
        // At five minutes the entry has run out, and the next plain load fetches the new
        // announcement.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(1))
        assertEquals("再换", runBlocking { app.content.home() }.announcement)
    }
}
