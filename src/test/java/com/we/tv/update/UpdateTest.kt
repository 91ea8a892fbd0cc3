/*
 * Exercises the app's update manager against the stub server and, in one test, a hand-written
 * socket server. The tests follow the manager's state (Downloading, Failed, Ready) and its
 * listener callbacks. They also check the files left in the update folder: a .part while
 * downloading and wetv-<code>.apk when done. Offers come from the handshake response, parsed with
 * UpdateInfo.parse. The screen tests build the launch and update activities and read the intents
 * they start and the toasts they show.
 */
package com.we.tv.update

import android.content.Intent
import android.provider.Settings
import android.widget.ProgressBar
import android.widget.TextView
import app.core.ViewUtilsKt
import app.media.model.UpdateInfo
import app.update.UpdateFetchTask
import app.update.UpdateManager
import app.update.UpdateManager.UpdateState.Downloading
import app.update.UpdateManager.UpdateState.Failed
import app.update.UpdateManager.UpdateState.Ready
import com.we.tv.R
import com.we.tv.ui.launch.LaunchActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import stubs.StubServer
import testsupport.TestSupport
import testsupport.TestSupport.app
import testsupport.TestSupport.waitUntil
import java.io.File
import java.net.InetAddress
import java.net.ServerSocket
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread

/** Updates (issue 9): download, verify, prompt and install, against the stubs/ server. */
@RunWith(RobolectricTestRunner::class)
class UpdateTest {
    private lateinit var server: StubServer
    /**
     * The stub server's copy of the version 4 package, used as the expected bytes of a finished
     * download.
     */
    private val apk = File(StubServer.HOME, "files/wetv-4.apk")
    /**
     * The folder the tests expect downloads in: the external "update" files folder, or "update"
     * under filesDir when there is none.
     */
    private val dir get() = app.getExternalFilesDir("update") ?: File(app.filesDir, "update")

    @Before
    fun setUp() {
        server = TestSupport.serve()
        TestSupport.signIn()
    }

    @After
    fun tearDown() = server.close()

    /**
     * Posts the same handshake as signIn and parses its "update" object; the !! fails the test if
     * no offer can be parsed.
     */
    private fun handshakeUpdate(): UpdateInfo = UpdateInfo.Companion.parse(runBlocking {
        app.api.post("/api/v1/handshake", ViewUtilsKt.buildDeviceInfo(app, app.prefs.deviceId))
    }.getJSONObject("update"))!!

    @Test
    fun startupFetchDownloadsVerifiesResumesAndReuses() {
        // A .part of wrong bytes is resumed with a Range request, so the checksum fails.
        dir.mkdirs()
        // The .part holds zero bytes for half the package's length.
        File(dir, "wetv-4.apk.part").writeBytes(ByteArray(apk.length().toInt() / 2))
        val states = mutableListOf<UpdateManager.UpdateState>()
        app.updates.addListener { states.add(it) }
        // Runs UpdateFetchTask on the manager's own scope with the IO dispatcher, as a coroutine
        // block.
        app.updates.scope.launch(Dispatchers.IO, block = UpdateFetchTask(app.updates))
        waitUntil { app.updates.state is Failed }
        val failed = app.updates.state as Failed
        assertEquals("安装包校验失败", failed.message)
        // The failed check deletes the .part, so the next attempt downloads from byte zero.
        assertFalse(File(dir, "wetv-4.apk.part").exists())
        // The wait that follows needs the server to record an "update" event whose detail names
        // 1.0.4 after onBackground.
        app.stats.onBackground()
        waitUntil { server.events.any { it.optString("kind") == "update" && "1.0.4" in it.optString("detail") } }
        // Started again, it downloads whole, with percent progress, into wetv-<code>.apk.
        states.clear()
        // failed.info carries the offer that failed, so it can be started again as it is.
        app.updates.startDownload(failed.info)
        waitUntil { app.updates.state is Ready }
        val ready = app.updates.state as Ready
        assertEquals(File(dir, "wetv-4.apk"), ready.file)
        assertArrayEquals(apk.readBytes(), ready.file.readBytes())
        // Percents must start at 0, never decrease and never pass 100, and Ready must be the last
        // state notified.
        val percents = states.filterIsInstance<Downloading>().map { it.percent }
        assertEquals(0, percents.first())
        assertEquals(percents.sorted(), percents)
        assertTrue(percents.last() <= 100)
        assertSame(ready, states.last())
        // Offered again it is not fetched again; a matching cached file is reused without the server.
        app.updates.updateIfNeeded(failed.info)
        // The same state object shows that no new download was started.
        assertSame(ready, app.updates.state)
        val info = failed.info
        // A second manager with its own state sees the finished file. Its offer keeps the checksum
        // and size but has a URL that is not the stub server, so reaching Ready means the cached
        // file was reused.
        val other = UpdateManager(app, app.scope)
        other.updateIfNeeded(UpdateInfo(4, "1.0.4", "http://127.0.0.1:9/x.apk", info.sha256, info.size, "", false))
        waitUntil { other.state is Ready }
        // Not newer than the app: ignored.
        other.updateIfNeeded(UpdateInfo(3, "1.0.3", info.url, info.sha256, info.size, "", false))
        assertTrue(other.state is Ready)
    }

    @Test
    fun wholePartLeftUncheckedIsFetchedAgain() {
        // The app stopped after the last byte and before the check: its Range past the end gets 416.
        dir.mkdirs()
        apk.copyTo(File(dir, "wetv-4.apk.part"))
        app.updates.updateIfNeeded(handshakeUpdate())
        // Waits for any state other than Downloading; a Failed state would then fail the cast on
        // the next line.
        waitUntil { app.updates.state !is Downloading }
        assertArrayEquals(apk.readBytes(), (app.updates.state as Ready).file.readBytes())
    }

    @Test
    fun newerDownloadStopsTheOldOne() {
        // A server that sends half of 1.0.6, then the rest once the newer download has ended.
        val half = 65_536
        val rest = CountDownLatch(1)
        val gone = CountDownLatch(1)
        // Port 0 takes any free port on the loopback address, with a backlog of 5.
        val raw = ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"))
        thread {
            raw.accept().use { socket ->
                val out = socket.getOutputStream()
                out.write("HTTP/1.1 200 OK\r\nContent-Length: ${2 * half}\r\nConnection: close\r\n\r\n".toByteArray())
                out.write(ByteArray(half))
                // The server thread blocks here until the test releases the rest.
                rest.await()
                // Writing the rest and draining the input may throw once the client has closed the
                // socket; runCatching lets the thread still reach countDown.
                runCatching { out.write(ByteArray(half)); while (socket.getInputStream().read() >= 0) Unit }
                gone.countDown()
            }
        }
        val part = File(dir, "wetv-6.apk.part")
        // Version 6 with an empty checksum and a size of 2 * half.
        app.updates.startDownload(UpdateInfo(6, "1.0.6", "http://127.0.0.1:${raw.localPort}/wetv-6.apk", "", 2L * half, "", false))
        // The first half has reached the .part when its length equals half.
        waitUntil { part.length() == half.toLong() }
        // The handshake offers version 4 while version 6 is still mid-download.
        app.updates.updateIfNeeded(handshakeUpdate())
        waitUntil { app.updates.state is Ready }
        rest.countDown()
        // The socket server thread must end within ten seconds of the release.
        assertTrue(gone.await(10, TimeUnit.SECONDS))
        raw.close()
        // The old download read no further: its .part is kept as it was, for a resume.
        assertEquals(half.toLong(), part.length())
        assertEquals(4, (app.updates.state as Ready).info.versionCode)
    }

    @Test
    fun forcedUpdateOpensUpdateScreenThatFollowsTheState() {
        // Marks the stub's update offer as forced before the launch screen handshakes.
        server.catalogue.getJSONObject("update").put("force", true)
        Robolectric.buildActivity(LaunchActivity::class.java).setup()
        // Peeking leaves the intent queued; nextStartedActivity on the next line consumes it.
        waitUntil { shadowOf(app).peekNextStartedActivity() != null }
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(UpdateActivity::class.java.name, intent.component?.className)
        val screen = Robolectric.buildActivity(UpdateActivity::class.java, intent).setup().get()
        fun text(id: Int) = screen.findViewById<TextView>(id).text.toString()
        val action = screen.findViewById<TextView>(R.id.update_action)
        assertEquals("发现新版本 1.0.4", text(R.id.update_title))
        assertEquals("修复播放卡顿\n新增续播提示", text(R.id.update_changelog))
        waitUntil { app.updates.state is Ready }
        assertEquals(100, screen.findViewById<ProgressBar>(R.id.update_progress).progress)
        assertTrue(action.isShown)
        assertEquals("立即安装", action.text.toString())
        // A failed download shows its message and retry, which starts it again.
        app.updates.startDownload(UpdateInfo(5, "1.0.5", "http://127.0.0.1:9/wetv-5.apk", "", 0, "", true))
        waitUntil { app.updates.state is Failed }
        assertEquals((app.updates.state as Failed).message, text(R.id.update_status))
        assertEquals("重试", action.text.toString())
        action.performClick()
        // The click sets Downloading for version 5 at once, with no looper idle in between.
        assertEquals(5, (app.updates.state as Downloading).info.versionCode)
    }

    @Test
    fun installOpensInstallerOrAsksForPermission() {
        app.updates.updateIfNeeded(handshakeUpdate())
        waitUntil { app.updates.state is Ready }
        val screen = Robolectric.buildActivity(UpdateActivity::class.java).setup().get()
        val action = screen.findViewById<TextView>(R.id.update_action)
        // Static, so it outlives other tests: the install permission.
        shadowOf(app.packageManager).setCanRequestPackageInstalls(false)
        // The app may not install packages: the unknown-sources settings and the toast.
        action.performClick()
        var intent = shadowOf(app).nextStartedActivity
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, intent.action)
        // The settings screen is opened for this app's own package URI.
        assertEquals("package:com.we.tv", intent.dataString)
        assertEquals("请允许本应用安装未知来源应用", ShadowToast.getTextOfLatestToast())
        // Allowed: the package installer gets a FileProvider content URI.
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        action.performClick()
        intent = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("application/vnd.android.package-archive", intent.type)
        assertEquals("content", intent.data?.scheme)
        assertEquals("com.we.tv.files", intent.data?.authority)
        assertTrue(intent.data.toString().endsWith("/wetv-4.apk"))
        // The installer must be granted read access to the content URI.
        assertTrue(intent.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        // No installer: the failure toast.
        shadowOf(app).checkActivities(true)
        action.performClick()
        assertEquals("无法打开安装界面", ShadowToast.getTextOfLatestToast())
    }
}
