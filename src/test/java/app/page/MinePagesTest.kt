/*
 * Drives the mine, apps and settings pages of the main screen under Robolectric, with a local stub
 * server whose address is written into the app's preferences. open starts a fresh MainActivity,
 * waits for the channels, clicks the rail item and hands back the page; find and click then reach
 * widgets by their visible text, and settingValue and clickSetting work on the settings grid by
 * row. History, favourites and launchable apps are seeded through preferences and Robolectric's
 * package manager before a page opens, and results are read from started intents, toasts, dialogs
 * and stored preferences.
 */
package app.page

import android.content.ComponentName
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.data.HistoryEntry
import app.media.model.SeriesCard
import app.rows.Row
import app.rows.RowAdapter
import app.update.UpdateManager
import com.we.tv.R
import com.we.tv.ui.launch.LaunchActivity
import com.we.tv.ui.main.MainActivity
import com.we.tv.ui.player.PlayerActivity
import com.we.tv.ui.series.SeriesActivity
import java.io.File
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import stubs.StubServer
import testsupport.TestSupport
import testsupport.TestSupport.app
import testsupport.TestSupport.waitUntil

/** Mine, apps and settings pages (issue 6) from the main screen's rail, against the stubs/ server. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h720dp")
class MinePagesTest {
    private lateinit var server: StubServer
    private lateinit var activity: MainActivity
    private lateinit var update: JSONObject

    /** The server offers no update (the app's start-up fetch and heartbeat would start it) until a test puts it back. */
    @Before
    fun setUp() {
        server = StubServer.start(0)
        // Kept in the field so the update test can put the same entry back later.
        update = server.catalogue.remove("update") as JSONObject
        // commit writes synchronously, so the app reads this server's address when the activity
        // starts.
        app.prefs.preferences.edit().putString("api_base", server.baseUrl()).commit()
        TestSupport.signIn()
    }

    @After
    fun tearDown() = server.close()

    /** Starts the main screen, clicks the rail item of the route and gives the page's view. */
    private fun open(route: String): View {
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val rail = activity.findViewById<RecyclerView>(R.id.rail)
        // The channels are assigned just before the rail items are rebuilt, so after this wait the
        // route lookup sees the full item list.
        waitUntil { activity.channels.isNotEmpty() }
        val index = activity.railAdapter.items.indexOfFirst { it.route == route }
        waitUntil { rail.findViewHolderForAdapterPosition(index) != null }
        rail.findViewHolderForAdapterPosition(index)!!.itemView.performClick()
        // Runs the tasks the click posted, so the new page is attached before it is read.
        idle()
        val content = activity.findViewById<ViewGroup>(R.id.content)
        // The newest page is taken as the last child of the content container.
        return content.getChildAt(content.childCount - 1)
    }

    /**
     * Runs every task already due on the main looper without moving its clock.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun string(id: Int, vararg args: Any) = activity.getString(id, *args)

    /**
     * Depth-first search for the first TextView whose whole text equals the argument; null if
     * there is none.
     */
    private fun View.find(text: String): View? {
        if (this is TextView && this.text.toString() == text) return this
        if (this is ViewGroup) for (i in 0 until childCount) getChildAt(i).find(text)?.let { return it }
        return null
    }

    /** Clicks the clickable view around the text. */
    private fun View.click(text: String) {
        var view: View = find(text) ?: error("no \"$text\" on screen")
        // Climbs parents until one is clickable, so a label inside a row or button clicks that row
        // or button.
        while (!view.isClickable) view = view.parent as View
        view.performClick()
        idle()
    }

    /**
     * Entry i has aid 1000 + i in series 101, and its last value 1000 - i falls as i grows, so
     * entry(1) holds the largest.
     */
    private fun entry(i: Int) = HistoryEntry(1000 + i, 101, i, "第${i}集", "山河故人", "", "video", 30_000, 60_000, 1000L - i)

    /**
     * Writes one series card straight into the favourites preferences under items, without going
     * through any screen.
     */
    private fun favourite() = app.favorites.prefs.edit().putString("items",
        JSONArray().put(SeriesCard(102, "星海", "动画", "", 12, "video").toJson()).toString()).commit()

    // Job 1: history, favourites and clear rows; a card plays the episode or opens the series;
    // clearing empties the history and rebuilds the rows.
    @Test
    fun minePageShowsRowsOpensCardsAndClearsHistory() {
        app.history.save(listOf(entry(1), entry(2)))
        favourite()
        val page = open("mine")
        val rows = page.findRecycler()!!
        val adapter = rows.adapter as RowAdapter
        assertEquals(listOf("history", "favorites", "actions"), adapter.rows.map { it.key })
        // Keys read e<tid>-<aid> for episodes and s<tid> for series.
        assertEquals(listOf("e101-1001", "e101-1002"), (adapter.rows[0] as Row.Titled).items.map { it.key() })
        assertEquals(listOf("s102"), (adapter.rows[1] as Row.Titled).items.map { it.key() })

        fun clickCard(row: Int): Intent {
            val cards = rows.findViewHolderForAdapterPosition(row)!!.itemView.findViewById<RecyclerView>(R.id.row_list)
            cards.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
            return shadowOf(activity).nextStartedActivity
        }
        val play = clickCard(0)
        assertEquals(PlayerActivity::class.java.name, play.component!!.className)
        assertEquals(listOf(101, 1001), listOf(play.getIntExtra("tid", 0), play.getIntExtra("aid", 0)))
        val series = clickCard(1)
        assertEquals(SeriesActivity::class.java.name, series.component!!.className)
        assertEquals(102, series.getIntExtra("tid", 0))

        page.click(string(R.string.clear_history))
        assertEquals(string(R.string.history_cleared), ShadowToast.getTextOfLatestToast())
        assertTrue(app.history.all.isEmpty())
        assertNull(app.history.prefs.getString("entries", null))
        // After the clear, the history row turns into a message and the actions row goes, leaving
        // two rows.
        assertEquals(listOf(Row.Message::class, Row.Titled::class), adapter.rows.map { it::class })
        assertEquals(string(R.string.empty_history), (adapter.rows[0] as Row.Message).message)
    }

    // The history row shows the first 60 entries; with nothing stored both rows are messages and
    // there is no clear row.
    @Test
    fun historyRowKeepsSixtyAndEmptyRowsShowMessages() {
        // 75 stored entries, but the row should hold only entries 1 to 60, in stored order.
        app.history.save((1..75).map { entry(it) })
        val page = open("mine")
        val adapter = page.findRecycler()!!.adapter as RowAdapter
        val cards = (adapter.rows[0] as Row.Titled).items
        assertEquals(listOf("e101-1001", "e101-1060"), listOf(cards.first().key(), cards.last().key()))
        assertEquals(60, cards.size)
        // Only history was stored, so the favourites row is a message.
        assertEquals(string(R.string.empty_favorites), (adapter.rows[1] as Row.Message).message)
    }

    // Rows share their card views: a favourites card that the long history row made opens the series.
    @Test
    fun cardOpensTheItemOfTheRowItShowsIn() {
        app.history.save((1..60).map { entry(it) })
        favourite()
        val rows = open("mine").findRecycler()!!
        // Row 1 is favourites; its first card must open series 102's screen, not play a history
        // episode.
        val cards = rows.findViewHolderForAdapterPosition(1)!!.itemView.findViewById<RecyclerView>(R.id.row_list)
        cards.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        assertEquals(SeriesActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }

    @Suppress("DEPRECATION")
    private fun launcher(pkg: String, cls: String, label: String, category: String) {
        // nonLocalizedLabel gives the label, and the ResolveInfo is registered for MAIN plus the
        // given category, so the app's query for that category finds it.
        val info = ResolveInfo().apply {
            nonLocalizedLabel = label
            activityInfo = ActivityInfo().apply {
                packageName = pkg
                name = cls
                applicationInfo = ApplicationInfo().apply { packageName = pkg }
            }
        }
        shadowOf(app.packageManager).addResolveInfoForIntent(Intent(Intent.ACTION_MAIN).addCategory(category), info)
    }

    private fun appLabels(page: View): List<String> {
        val grid = page.findViewById<RecyclerView>(R.id.page_grid)
        // Reads every item, so all must be bound at once; the few items in these tests fit on
        // screen.
        return (0 until grid.adapter!!.itemCount).map {
            grid.findViewHolderForAdapterPosition(it)!!.itemView.findViewById<TextView>(R.id.app_label).text.toString()
        }
    }

    // Job 2: settings entries, then launchable apps (leanback first, each package once, Chinese
    // collation, this app left out); a click starts the app.
    @Test
    fun appsPageListsAppsAndStartsThem() {
        // com.c has both a leanback and a plain launcher entry, and the list should keep only the
        // leanback one, labelled 中央台; the entry in the app's own package must not appear at all.
        launcher("com.c", "com.c.Tv", "中央台", Intent.CATEGORY_LEANBACK_LAUNCHER)
        launcher("com.a", "com.a.Main", "爱看", Intent.CATEGORY_LAUNCHER)
        launcher("com.c", "com.c.Main", "中央台手机版", Intent.CATEGORY_LAUNCHER)
        launcher("com.b", "com.b.Main", "北极星", Intent.CATEGORY_LAUNCHER)
        launcher(app.packageName, "com.we.tv.Other", "自己", Intent.CATEGORY_LAUNCHER)
        val page = open("apps")
        waitUntil { page.findViewById<RecyclerView>(R.id.page_grid).adapter!!.itemCount > 2 }
        // Settings entries lead, then the apps sort by pronunciation: 爱 (ai), 北 (bei), 中 (zhong).
        assertEquals(listOf(string(R.string.apps_system_settings), string(R.string.apps_network_settings), "爱看", "北极星", "中央台"),
            appLabels(page))

        page.click("中央台")
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(ComponentName("com.c", "com.c.Tv"), started.component)
        assertTrue(started.hasCategory(Intent.CATEGORY_LEANBACK_LAUNCHER))
    }

    // Settings entries start the first action that resolves; a start that fails shows the toast.
    @Suppress("DEPRECATION")
    @Test
    fun appsPageSettingsEntriesAndFailedStarts() {
        launcher("com.a", "com.a.Main", "爱看", Intent.CATEGORY_LAUNCHER)
        // Only the general settings action resolves; nothing handles the network settings action.
        shadowOf(app.packageManager).addResolveInfoForIntent(Intent(Settings.ACTION_SETTINGS),
            ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "android.settings"; name = "Settings" } })
        val page = open("apps")
        waitUntil { page.findViewById<RecyclerView>(R.id.page_grid).adapter!!.itemCount > 2 }

        page.click(string(R.string.apps_system_settings))
        assertEquals(Settings.ACTION_SETTINGS, shadowOf(activity).nextStartedActivity.action)

        page.click(string(R.string.apps_network_settings))
        assertNull(shadowOf(activity).nextStartedActivity)
        assertEquals(string(R.string.apps_open_failed), ShadowToast.getTextOfLatestToast())

        ShadowToast.reset()
        // With activity checks on, Robolectric throws when starting an activity the package
        // manager cannot resolve, so the explicit launch of com.a.Main fails and must give the
        // same toast as a missing settings screen.
        shadowOf(app).checkActivities(true)
        page.click("爱看")
        assertEquals(string(R.string.apps_open_failed), ShadowToast.getTextOfLatestToast())
    }

    private fun settingValue(page: View, row: Int): String {
        val grid = page.findViewById<RecyclerView>(R.id.page_grid)
        return grid.findViewHolderForAdapterPosition(row)!!.itemView.findViewById<TextView>(R.id.setting_value).text.toString()
    }

    private fun clickSetting(page: View, row: Int) {
        page.findViewById<RecyclerView>(R.id.page_grid).findViewHolderForAdapterPosition(row)!!.itemView.performClick()
        idle()
    }

    // Job 3: every row shows its value, and the switches and the source cycle change it.
    @Test
    fun settingsRowsShowAndChangeTheirValues() {
        val page = open("settings")
        val on = string(R.string.on)
        val off = string(R.string.off)
        // Rows 0 to 6 in order: auto next, source, boot start, screensaver, launcher, update with
        // the version, clear cache with no value.
        assertEquals(listOf(on, string(R.string.setting_source_auto), off, on, off, "v1.1.0", ""),
            (0..6).map { settingValue(page, it) })
        // Row 7 ends with the first eight characters of the device id after a middle dot.
        assertTrue(settingValue(page, 7).endsWith(" · " + app.prefs.deviceId.take(8)))

        clickSetting(page, 0)
        assertEquals(off, settingValue(page, 0))
        assertFalse(app.prefs.isAutoNext)
        // Three taps cycle the source from auto through smooth and HD back to auto.
        val sources = (1..3).map { clickSetting(page, 1); settingValue(page, 1) }
        assertEquals(listOf(R.string.setting_source_smooth, R.string.setting_source_hd, R.string.setting_source_auto).map { string(it) }, sources)
        clickSetting(page, 2)
        assertTrue(app.prefs.isBootStart)
        clickSetting(page, 3)
        assertFalse(app.prefs.isScreensaverEnabled)

        clickSetting(page, 4)
        assertEquals(on, settingValue(page, 4))
        assertEquals(string(R.string.setting_launcher_on_hint), ShadowToast.getTextOfLatestToast())
        // Turning the launcher row on enables the HomeLauncher component alias; a second tap turns
        // the row off with its own hint.
        val home = ComponentName(app, app.packageName + ".HomeLauncher")
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, app.packageManager.getComponentEnabledSetting(home))
        clickSetting(page, 4)
        assertEquals(off, settingValue(page, 4))
        assertEquals(string(R.string.setting_launcher_off_hint), ShadowToast.getTextOfLatestToast())
    }

    // The update row: a tap checks, the row follows the download, then a tap installs.
    @Test
    fun updateRowChecksDownloadsAndInstalls() {
        val page = open("settings")
        // Put back only after the page opened, so a start-up check found nothing and only the tap
        // below finds the update.
        server.catalogue.put("update", update)
        clickSetting(page, 5)
        assertEquals(string(R.string.update_checking), ShadowToast.getTextOfLatestToast())
        waitUntil { app.updates.state is UpdateManager.UpdateState.Ready }
        waitUntil { settingValue(page, 5) == string(R.string.update_ready, "1.0.4") }
        // Lets the app request package installs, so the next tap can start the installer with the
        // APK MIME type.
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        clickSetting(page, 5)
        assertEquals("application/vnd.android.package-archive", shadowOf(activity).nextStartedActivity.type)
    }

    // A check with no update says so; an API error shows its message.
    @Test
    fun updateCheckWithoutUpdateOrWithError() {
        val page = open("settings")
        clickSetting(page, 5)
        waitUntil { ShadowToast.getTextOfLatestToast() == string(R.string.update_latest) }
        // Listing the device as disabled makes the server answer with an API error, whose message
        // shows as the toast.
        server.disabledDevices.add(app.prefs.deviceId)
        clickSetting(page, 5)
        waitUntil { ShadowToast.getTextOfLatestToast() == "设备已停用" }
        assertTrue(app.updates.state is UpdateManager.UpdateState.Idle)
    }

    // Clear cache empties the cache folder and then shows the toast.
    @Test
    fun clearCacheEmptiesTheCacheFolder() {
        val page = open("settings")
        val file = File(app.cacheDir, "cover.bin").apply { writeText("x") }
        clickSetting(page, 6)
        waitUntil { ShadowToast.getTextOfLatestToast() == string(R.string.cache_cleared) }
        assertFalse(file.exists())
    }

    // About: taps show version, device id and server; the fifth opens the server dialog, whose save
    // restarts through the launch screen.
    @Test
    fun aboutFifthTapOpensServerDialogAndSavingRestarts() {
        val page = open("settings")
        // The first tap opens the about dialog: name with version and build number, device id, and
        // the server's base URL, one per line.
        clickSetting(page, 7)
        val message = ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.dialog_message).text.toString()
        assertEquals("WE-TV v1.1.0（3）\n${app.prefs.deviceId}\n${server.baseUrl()}", message)
        // Four more taps make five; the fifth opens the server address dialog.
        repeat(4) { clickSetting(page, 7) }
        val dialog = ShadowDialog.getLatestDialog()
        dialog.findViewById<EditText>(R.id.dialog_input).setText("http://10.0.0.2:8080")
        // Save is found by its text inside the dialog's button bar and clicked through its
        // clickable parent.
        dialog.findViewById<View>(R.id.dialog_buttons).click(string(R.string.dialog_save))
        assertEquals("http://10.0.0.2:8080", app.prefs.apiBase)
        assertEquals(string(R.string.server_address_saved), ShadowToast.getTextOfLatestToast())
        assertFalse(app.ready)
        val restart = shadowOf(activity).nextStartedActivity
        assertEquals(LaunchActivity::class.java.name, restart.component!!.className)
        // The flags must be exactly NEW_TASK | CLEAR_TASK, so the old task is cleared and the app
        // starts over from the launch screen.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK, restart.flags)
    }

    /**
     * Depth-first search for the first RecyclerView, the view itself included.
     */
    private fun View.findRecycler(): RecyclerView? {
        if (this is RecyclerView) return this
        if (this is ViewGroup) for (i in 0 until childCount) getChildAt(i).findRecycler()?.let { return it }
        return null
    }
}
