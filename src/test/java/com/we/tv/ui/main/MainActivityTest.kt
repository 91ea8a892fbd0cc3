/*
 * Checks the main screen under Robolectric at 1280x720 dp against the stub server, signed in and
 * with no update in the catalogue. start() builds MainActivity with window focus and waits until
 * the rail holds all 8 items with the last one laid out. press() sends each key down and up
 * through the view root, so focus search and key handling go as on a device, and then runs what
 * the key posted. Timed rules (the 260 ms rail settle, the double BACK, the five-minute
 * screensaver) are stepped on the main looper's fake clock with idle().
 */
package com.we.tv.ui.main

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.os.Looper
import android.os.SystemClock
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.test.platform.app.InstrumentationRegistry
import app.dialog.ClockOverlay
import app.media.model.UpdateInfo
import com.we.tv.R
import com.we.tv.ui.widget.TvRecyclerView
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
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import stubs.StubServer
import testsupport.TestSupport
import testsupport.TestSupport.app
import testsupport.TestSupport.waitUntil
import java.time.Duration

/** Main screen (issue 5): rail, header, screensaver and update prompt, against the stubs/ server. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h720dp")
class MainActivityTest {
    private lateinit var server: StubServer
    private lateinit var controller: ActivityController<MainActivity>
    /**
     * Getters read the controller each time, so they follow whichever activity the test has built.
     */
    private val activity get() = controller.get()
    private val rail get() = activity.findViewById<TvRecyclerView>(R.id.rail)
    private val content get() = activity.findViewById<ViewGroup>(R.id.content)

    @Before
    fun setUp() {
        // A TV has no touch screen: the window starts out of touch mode, so focus is visible.
        InstrumentationRegistry.getInstrumentation().setInTouchMode(false)
        server = TestSupport.serve()
        // Heartbeats would otherwise bring the catalogue's update and its prompt into every test.
        server.catalogue.remove("update")
        TestSupport.signIn()
    }

    @After
    fun tearDown() = server.close()

    /** Starts the main screen and waits for the home page and the channels. */
    private fun start() {
        // windowFocusChanged(true) gives the window focus, so the screen's views can take focus
        // and keys reach them.
        controller = Robolectric.buildActivity(MainActivity::class.java).setup().windowFocusChanged(true)
        // An item count of 8 and a bound holder at position 7 mean the whole rail is laid out, so
        // railItem() can reach any tab.
        waitUntil { rail.visibility == View.VISIBLE && activity.railAdapter.itemCount == 8 && rail.findViewHolderForAdapterPosition(7) != null }
        // The device has been up a while: BACK's double-press window counts from the first press.
        idle(2_000)
    }

    /** A remote key, down and up, through the window as the system delivers it. */
    private fun press(code: Int) {
        val root = activity.window.decorView.viewRootImpl
        // Down and up share one timestamp; idle(0) then runs anything the key posted to the main
        // looper.
        val now = SystemClock.uptimeMillis()
        root.dispatchInputEvent(KeyEvent(now, now, KeyEvent.ACTION_DOWN, code, 0))
        root.dispatchInputEvent(KeyEvent(now, now, KeyEvent.ACTION_UP, code, 0))
        idle(0)
    }

    private fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /**
     * The !! fails the test if that rail item is not laid out.
     */
    private fun railItem(i: Int) = rail.findViewHolderForAdapterPosition(i)!!.itemView

    /**
     * The page on show is the content container's first child.
     */
    private fun page() = content.getChildAt(0)

    private fun focus() = activity.window.decorView.findFocus()

    @Test
    fun railSwitchesPagesAndBackReturnsHome() {
        start()
        assertEquals(listOf("首页", "搜索", "电视剧", "动画", "有声书", "我的", "应用", "设置"),
            activity.railAdapter.items.map { it.title })
        assertSame(railItem(0), focus())
        val home = page()
        // Focus moving along the rail switches only where it settles, 260 ms later.
        press(KeyEvent.KEYCODE_DPAD_DOWN)
        press(KeyEvent.KEYCODE_DPAD_DOWN)
        press(KeyEvent.KEYCODE_DPAD_DOWN)
        assertSame(railItem(3), focus())
        idle(259)
        assertSame(home, page())
        idle(1)
        assertEquals("动画", page().findViewById<TextView>(R.id.page_title).text.toString())
        // A click switches at once and moves focus into the page.
        press(KeyEvent.KEYCODE_DPAD_UP)
        press(KeyEvent.KEYCODE_DPAD_UP)
        press(KeyEvent.KEYCODE_DPAD_CENTER)
        assertTrue(page().findViewById<View>(R.id.search_keys) != null)
        // Focus moves into the page only after a short delay; 20 ms covers it.
        idle(20)
        assertTrue(content.hasFocus())
        // BACK: page -> rail, other tab -> home, then twice on home exits.
        press(KeyEvent.KEYCODE_BACK)
        assertSame(railItem(1), focus())
        press(KeyEvent.KEYCODE_BACK)
        assertSame(home, page())
        assertSame(railItem(0), focus())
        press(KeyEvent.KEYCODE_BACK)
        // The first BACK on home only shows the toast; a second BACK soon after finishes the
        // activity.
        assertEquals("再按一次返回键退出", ShadowToast.getTextOfLatestToast())
        assertFalse(activity.isFinishing)
        press(KeyEvent.KEYCODE_BACK)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun failedFirstHomeLoadGivesRetryFocusAndRetryShowsTheMainScreen() {
        // Without the home entry the first load fails; the entry is put back before the retry.
        val home = server.catalogue.remove("home")
        controller = Robolectric.buildActivity(MainActivity::class.java).setup().windowFocusChanged(true)
        val retry = activity.findViewById<View>(R.id.status_retry)
        waitUntil { retry.isShown }
        assertSame(retry, focus())
        // The rail is not shown: no key moves focus into it or switches the page.
        val page = page()
        // BACK, LEFT and UP are the keys that could reach the rail; the 300 ms idle is past the
        // 260 ms settle delay, so any page switch would have happened.
        press(KeyEvent.KEYCODE_BACK)
        press(KeyEvent.KEYCODE_DPAD_LEFT)
        press(KeyEvent.KEYCODE_DPAD_UP)
        idle(300)
        assertSame(retry, focus())
        assertSame(page, page())
        server.catalogue.put("home", home)
        press(KeyEvent.KEYCODE_DPAD_CENTER)
        // A successful retry shows the rail and puts focus on its first item.
        waitUntil { rail.visibility == View.VISIBLE && rail.findViewHolderForAdapterPosition(0)?.itemView === focus() }
        assertTrue(activity.findViewById<View>(R.id.header).isShown)
        assertFalse(retry.isShown)
    }

    @Test
    fun backOnHomeExitsOnlyOnQuickSecondPressWithoutLauncherAlias() {
        start()
        press(KeyEvent.KEYCODE_BACK)
        // With presses 2001 ms apart the second press counts as a new first press, so the activity
        // stays open.
        idle(2001)
        press(KeyEvent.KEYCODE_BACK)
        assertFalse(activity.isFinishing)
        // With this launcher component enabled, even a quick double press does not finish the
        // screen.
        app.packageManager.setComponentEnabledSetting(ComponentName(app, "com.we.tv.HomeLauncher"),
            PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP)
        press(KeyEvent.KEYCODE_BACK)
        press(KeyEvent.KEYCODE_BACK)
        assertFalse(activity.isFinishing)
    }

    @Test
    fun headerShowsAnnouncementAndNetworkState() {
        // The announcement is broadcast before the screen exists, and the header shows it as soon
        // as the screen starts.
        app.broadcast(server.catalogue.getString("announcement"))
        start()
        val announcement = activity.findViewById<TextView>(R.id.announcement)
        assertEquals(server.catalogue.getString("announcement"), announcement.text.toString())
        assertTrue(announcement.isSelected)
        // A later heartbeat brings a changed announcement.
        server.catalogue.put("announcement", "今晚维护")
        // Sends one heartbeat directly; idle(0) runs what it posts, so the header shows the
        // changed text.
        runBlocking { app.stats.sendHeartbeat() }
        idle(0)
        assertEquals("今晚维护", announcement.text.toString())
        // Losing the network switches the icon and shows the toast.
        val icon = activity.findViewById<ImageView>(R.id.network_icon)
        assertEquals(R.drawable.ic_wifi, shadowOf(icon.drawable).createdFromResId)
        val cm = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // With no active network, the connectivity broadcast tells the screen about the change.
        shadowOf(cm).setActiveNetworkInfo(null)
        app.sendBroadcast(Intent(ConnectivityManager.CONNECTIVITY_ACTION))
        idle(0)
        assertEquals(R.drawable.ic_wifi_off, shadowOf(icon.drawable).createdFromResId)
        assertEquals("网络已断开", ShadowToast.getTextOfLatestToast())
    }

    private fun clock(): ClockOverlay =
        (activity.window.decorView.findViewById<ViewGroup>(android.R.id.content)).let { root ->
            (0 until root.childCount).map { root.getChildAt(it) }.filterIsInstance<ClockOverlay>().single()
        }

    @Test
    fun screensaverCoversAfterFiveIdleMinutesAndDriftsUntilAKey() {
        start()
        // Counting the 2 s in start(), four minutes on there is still no overlay; 62 s more passes
        // five idle minutes and it covers the screen.
        idle(4 * 60_000L)
        assertFalse(clock().showing)
        idle(62_000)
        assertTrue(clock().showing)
        val place = clock().content.translationX to clock().content.translationY
        // Another 62 s moves the clock's content to a new place.
        idle(62_000)
        assertTrue(place != clock().content.translationX to clock().content.translationY)
        // The press is swallowed; the release closes it and the page sees neither.
        val home = page()
        val root = activity.window.decorView.viewRootImpl
        val now = SystemClock.uptimeMillis()
        root.dispatchInputEvent(KeyEvent(now, now, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_DOWN, 0))
        idle(0)
        assertTrue(clock().showing)
        root.dispatchInputEvent(KeyEvent(now, now, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_DOWN, 0))
        // The 300 ms cover the rail's 260 ms settle delay, so a DOWN that reached the rail would
        // have switched the page or moved focus.
        idle(300)
        assertFalse(clock().showing)
        assertSame(home, page())
        assertSame(railItem(0), focus())
    }

    @Test
    fun screensaverStaysOffWhenTheSettingIsOff() {
        // With the screensaver setting off, six idle minutes bring no overlay.
        app.prefs.preferences.edit().putBoolean("screensaver", false).commit()
        start()
        idle(6 * 60_000L)
        assertFalse(clock().showing)
    }

    @Test
    fun readyUpdateOffersInstallOrLaterAndLaterIsRemembered() {
        start()
        // Version code 5, version name 1.0.5, with its file on the stub server and the release
        // notes shown as the dialog message.
        val info = UpdateInfo(5, "1.0.5", server.baseUrl() + "/files/wetv-4.apk", "", 0, "修复播放卡顿", false)
        app.updates.updateIfNeeded(info)
        waitUntil { ShadowDialog.getLatestDialog()?.isShowing == true }
        val dialog = ShadowDialog.getLatestDialog()
        assertEquals("新版本 1.0.5 已就绪", dialog.findViewById<TextView>(R.id.dialog_title).text.toString())
        assertEquals("修复播放卡顿", dialog.findViewById<TextView>(R.id.dialog_message).text.toString())
        val buttons = dialog.findViewById<ViewGroup>(R.id.dialog_buttons)
        assertEquals("立即安装", (buttons.getChildAt(0) as TextView).text.toString())
        // The second button is "later"; pressing it stores 5 as the dismissed version code.
        buttons.getChildAt(1).performClick()
        idle(0)
        assertFalse(dialog.isShowing)
        assertEquals(5, app.updates.dismissedVersionCode)
        // Coming back to the screen does not offer the same version again.
        ShadowDialog.reset()
        controller.pause().resume()
        idle(0)
        assertNull(ShadowDialog.getLatestDialog())
    }
}
