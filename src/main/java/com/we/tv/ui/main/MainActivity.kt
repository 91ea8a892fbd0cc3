/*
 * Runs a TV main screen: a vertical rail of navigation items beside a content area that shows one
 * Page at a time, with each page built on first use and cached by its route. Focusing a rail item
 * schedules a tab switch after a short delay that is cancelled if focus moves on, while a click
 * switches at once. Every key event restarts an idle timer that starts a clock screensaver, and
 * key-down events go to the current page before default handling. Listeners for announcements,
 * update states and connectivity are registered in onCreate and removed in onDestroy, and update
 * prompts appear only while the activity is resumed.
 */
package com.we.tv.ui.main

import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.KeyEvent
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.core.view.doOnLayout
import androidx.recyclerview.widget.LinearLayoutManager
import app.ui.BaseActivity
import app.dialog.ClockOverlay
import app.dialog.TvDialog
import app.media.model.Channel
import app.page.AppsPage
import app.page.GridPage
import app.page.HistoryPage
import app.page.HomePage
import app.page.SearchPage
import app.page.SettingsPage
import app.update.UpdateManager
import app.util.app
import com.we.tv.R
import com.we.tv.ui.widget.FocusMemoryLayout
import com.we.tv.ui.widget.TvRecyclerView
import kotlinx.coroutines.launch
import nav.NavItem
import app.ui.Page
import nav.RailAdapter
import nav.StartupTask

class MainActivity : BaseActivity() {
    /**
     * The click callback gets the item index; it cancels any focus-driven switch still pending so
     * that a stale route cannot replace the clicked one, then moves focus into the shown page.
     */
    val railAdapter: RailAdapter = RailAdapter {
        pendingSwitch?.let { handler.removeCallbacks(it) }
        switchTab(railAdapter.items[it].route)
        screens[currentRoute]?.restoreFocus()
    }
    /**
     * Pages are kept for the activity's lifetime and reused, so a page keeps its state across tab
     * switches.
     */
    private val screens = mutableMapOf<String, Page>()
    var channels: List<Channel> = emptyList()
    /**
     * Starts empty so that the first switchTab("home") is not skipped by the same-route check.
     */
    private var currentRoute = ""
    private var pendingSwitch: Runnable? = null
    private val handler = Handler(Looper.getMainLooper())
    /**
     * 5 * 60_000 ms = 300,000 ms, five minutes without a key before the screensaver may start.
     */
    private val idleTimeout = 5 * 60_000L
    /**
     * Checks state when it fires, because a delayed post can outlive the resumed state.
     */
    private val idleRunnable = Runnable {
        if (!isFinishing && !isDestroyed && resumed) {
            if (app.prefs.isScreensaverEnabled) screensaver.startShow()
        }
    }
    private var lastBackPressTime = 0L
    private var resumed = false
    private var updatePromptShowing = false
    /**
     * Held in fields so that the same instances can be removed in onDestroy.
     */
    private val announcementListener: (String) -> Unit = { text -> setAnnouncement(text) }
    private val updateListener: (UpdateManager.UpdateState) -> Unit = { state -> showUpdateIfReady(state) }

    /**
     * The order is fixed: home, search, one "channel:<tid>" item per channel, then mine, apps and
     * settings. With two channels there are 7 items and settings is at index 6.
     */
    fun buildNavItems(): List<NavItem> = buildList {
        add(NavItem("home", getString(R.string.nav_home)))
        add(NavItem("search", getString(R.string.nav_search)))
        channels.forEach { add(NavItem("channel:${it.tid}", it.name)) }
        add(NavItem("mine", getString(R.string.nav_mine)))
        add(NavItem("apps", getString(R.string.nav_apps)))
        add(NavItem("settings", getString(R.string.nav_settings)))
    }

    private fun showUpdateIfReady(state: UpdateManager.UpdateState) {
        if (state !is UpdateManager.UpdateState.Ready) return
        val info = state.info
        val manager = app.updates
        if (!resumed || updatePromptShowing) return
        // "Later" stores this versionCode in dismissedVersionCode, so the same version is not offered
        // again; onResume rechecks the current state.
        if (manager.dismissedVersionCode == info.versionCode) return
        // Set before the dialog shows, so further Ready states are ignored until the dismiss
        // listener clears it.
        updatePromptShowing = true
        TvDialog(this).apply {
            title = getString(R.string.update_ready, info.versionName)
            setMessage(info.changelog)
            addButton(getString(R.string.update_install)) {
                manager.tryInstall(this@MainActivity)
            }
            addButton(getString(R.string.update_later)) {
                manager.dismissedVersionCode = info.versionCode
            }
            setOnDismissListener { updatePromptShowing = false }
            show()
        }
    }

    private fun updateNetworkIcon() {
        val cm = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // A null active network counts as disconnected; the toast repeats on every call while
        // offline, including each onResume.
        val connected = cm.activeNetworkInfo?.isConnected == true
        networkIcon.setImageResource(
            if (connected) R.drawable.ic_wifi else R.drawable.ic_wifi_off
        )
        if (!connected) showToast(R.string.network_lost)
    }

    private val connectivityReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            updateNetworkIcon()
        }
    }

    /**
     * While the screensaver shows, every event is consumed and only the key-up closes it, so the
     * key that wakes the screen never reaches a page.
     */
    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        handler.removeCallbacks(idleRunnable)
        handler.postDelayed(idleRunnable, idleTimeout)
        if (screensaver.showing) {
            if (event.action == KeyEvent.ACTION_UP) {
                screensaver.stopShow()
            }
            return true
        }
        if (event.action == KeyEvent.ACTION_DOWN) {
            if (screens[currentRoute]?.onKey(event.keyCode, event) == true) return true
        }
        return super.dispatchKeyEvent(event)
    }

    /**
     * Unknown routes, and channel routes whose tid is not in channels, return from switchTab
     * itself inside getOrPut, leaving the current page and the rail as they were.
     */
    private fun switchTab(route: String) {
        if (route == currentRoute) return
        val screen = screens.getOrPut(route) {
            when {
                route == "home" -> HomePage(this)
                route == "search" -> SearchPage(this)
                route == "mine" -> HistoryPage(this)
                route == "apps" -> AppsPage(this)
                route == "settings" -> SettingsPage(this)
                route.startsWith("channel:") -> {
                    val tid = route.removePrefix("channel:").toInt()
                    channels.find { it.tid == tid }?.let { GridPage(this, it) } ?: return
                }
                else -> return
            }
        }
        // Only the view is detached; the page stays in screens for reuse.
        screens[currentRoute]?.let { content.removeView(it.view) }
        content.lastFocusedView = null // old view was just removed, prevent stale restore
        currentRoute = route
        content.addView(screen.view)
        screen.onShow()
        // Falls back to index 0 when the route has no rail item. Refreshing only the previous and
        // the new index rebinds just those two rows.
        val selIndex = railAdapter.items.indexOfFirst { it.route == route }.let { if (it >= 0) it else 0 }
        val prev = railAdapter.selected
        railAdapter.selected = selIndex
        railAdapter.refreshItem(prev)
        railAdapter.refreshItem(selIndex)
    }

    /**
     * Back moves focus from the content to the selected rail item first; from the rail it returns
     * to home, whose item is at index 0; on home it exits only after two presses unless the
     * HomeLauncher component is enabled, in which case nothing happens. Example: a press at 10,000
     * ms shows the toast, and a press at 11,500 ms is 1,500 ms later, under 2000, so the activity
     * finishes.
     */
    override fun onBackPressed() {
        if (content.hasFocus()) {
            rail.focusPosition(railAdapter.selected)
        } else if (currentRoute != "home") {
            rail.focusPosition(0)
            switchTab("home")
        } else {
            val isHomeLauncher = packageManager.getComponentEnabledSetting(
                ComponentName(this, "$packageName.HomeLauncher")
            ) == PackageManager.COMPONENT_ENABLED_STATE_ENABLED
            if (!isHomeLauncher) {
                val now = SystemClock.elapsedRealtime()
                if (now - lastBackPressTime < 2000) {
                    finish()
                } else {
                    lastBackPressTime = now
                    showToast(R.string.press_again_to_exit)
                }
            }
        }
    }

    private lateinit var rail: TvRecyclerView
    private lateinit var content: FocusMemoryLayout
    private lateinit var announcement: TextView
    private lateinit var networkIcon: ImageView
    private lateinit var screensaver: ClockOverlay

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        rail = findViewById(R.id.rail)
        content = findViewById(R.id.content)
        announcement = findViewById(R.id.announcement)
        networkIcon = findViewById(R.id.network_icon)
        screensaver = ClockOverlay(this)
        // Added over the inflated layout at full size, so the clock covers the rail and the
        // content when shown.
        addContentView(screensaver, android.view.ViewGroup.LayoutParams(
            android.view.ViewGroup.LayoutParams.MATCH_PARENT,
            android.view.ViewGroup.LayoutParams.MATCH_PARENT
        ))
        rail.layoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
        rail.adapter = railAdapter
        // Right is the only direction not listed.
        rail.blockedDirections = setOf(View.FOCUS_UP, View.FOCUS_DOWN, View.FOCUS_LEFT)
        // Debounces rail focus: focusing item 2 at 0 ms and item 3 at 100 ms removes the first
        // runnable, so only item 3 switches, at 360 ms.
        rail.onItemFocused = { idx ->
            pendingSwitch?.let { handler.removeCallbacks(it) }
            val item = railAdapter.items.getOrNull(idx)
            if (item != null) {
                val r = Runnable { switchTab(item.route) }
                pendingSwitch = r
                handler.postDelayed(r, 260)
            }
        }

        // Items are set before the first switch so that "home" is found when the selected index is
        // set.
        railAdapter.items = buildNavItems()
        railAdapter.refresh()
        switchTab("home")

        scope.launch {
            StartupTask(this@MainActivity).run()
        }

        // Shows the last known announcement at once, then follows later changes through the
        // listener.
        setAnnouncement(app.lastAnnouncement)
        app.announcementListeners.add(announcementListener)
        app.updates.addListener(updateListener)
        registerReceiver(connectivityReceiver, IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION))
    }

    override fun onDestroy() {
        // Clears the pending tab switch and the idle timer so neither runs after destruction.
        handler.removeCallbacksAndMessages(null)
        app.announcementListeners.remove(announcementListener)
        app.updates.removeListener(updateListener)
        unregisterReceiver(connectivityReceiver)
        super.onDestroy()
    }

    override fun onPause() {
        // Cleared first, so any idle callback or update state that arrives during pause is
        // ignored.
        resumed = false
        handler.removeCallbacks(idleRunnable)
        screensaver.stopShow()
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        resumed = true
        handler.removeCallbacks(idleRunnable)
        handler.postDelayed(idleRunnable, idleTimeout)
        // Calls onShow again on the current page, and checks the update state again, because
        // prompts are skipped while the activity is not resumed.
        screens[currentRoute]?.onShow()
        updateNetworkIcon()
        showUpdateIfReady(app.updates.state)
    }

    /**
     * Shows the rail and the header; HomePage calls it after its first load. Until then the rail is
     * gone, so that no key moves focus into it, and it takes focus once it is laid out.
     */
    fun showChrome() {
        findViewById<View>(R.id.header).visibility = View.VISIBLE
        rail.visibility = View.VISIBLE
        rail.doOnLayout { rail.focusPosition(railAdapter.selected) }
    }

    private fun setAnnouncement(text: String) {
        announcement.text = text
        // Selection is what lets a TextView set to marquee scroll, so empty text leaves it
        // unselected.
        announcement.isSelected = text.isNotEmpty()
    }

    companion object {
        private const val NONE = 0
    }
}
