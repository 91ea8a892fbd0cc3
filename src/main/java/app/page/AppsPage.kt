/*
 * Shows a six-column grid of launchable entries: items from AppListing, two settings shortcuts,
 * then the installed launcher activities. The first onShow starts a coroutine on the host scope
 * that queries the package manager on the IO dispatcher and sorts the results by label. After that
 * it joins the three groups and hands them to AppAdapter. Each item carries its own onClick
 * function, and the view holders route clicks through ItemClickListener.
 */
package app.page

import android.content.Intent
import android.graphics.drawable.Drawable
import android.provider.Settings
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.dialog.FocusAnimator
import app.util.AppListing
import com.we.tv.R
import com.we.tv.ui.main.MainActivity
import com.we.tv.ui.widget.TvRecyclerView
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import app.ui.Page
import java.text.Collator
import java.util.Locale

class AppsPage(@JvmField val host: MainActivity)
    : Page {

    override val view: View = LayoutInflater.from(host).inflate(R.layout.page_grid, null)

    private val adapter = AppAdapter()

    /**
     * The title text is set here too, because the grid is the first property that reaches into the
     * inflated view.
     */
    private val grid = view.findViewById<TvRecyclerView>(R.id.page_grid).apply {
        view.findViewById<TextView>(R.id.page_title).setText(R.string.nav_apps)
        setLayoutManager(GridLayoutManager(host, 6))
        setAdapter(this@AppsPage.adapter)
        // Focus cannot leave the grid to the right or downward.
        setBlockedDirections(setOf(View.FOCUS_RIGHT, View.FOCUS_DOWN))
    }

    /**
     * Guards against loading and appending the list again on later visits.
     */
    private var shown = false

    /**
     * Focus is moved to the last position either way, but the result reports only whether the grid
     * has items.
     */
    override fun restoreFocus()
        = grid.focusPosition(grid.lastFocusedPosition)
            .let { adapter.itemCount > 0 }

    override fun onKey(keyCode: Int, event: KeyEvent)
        = false

    override fun onShow() {
        if (!shown) {
            shown = true

            host.scope.launch {
                val installed = withContext(Dispatchers.IO) {
                    val packageManager = host.packageManager
                    // The set starts with this app's own package, so it never lists itself. It
                    // also drops any package already seen, which keeps only the first activity per
                    // package.
                    val ownPackages = linkedSetOf(host.packageName)
                    val apps = ArrayList<AppItem>()

                    // Leanback comes first, so a package with both kinds of launcher keeps its
                    // leanback entry.
                    for (category in listOf(
                        Intent.CATEGORY_LEANBACK_LAUNCHER,
                        Intent.CATEGORY_LAUNCHER
                    )) {
                        val intent = Intent(Intent.ACTION_MAIN).addCategory(category)

                        packageManager.queryIntentActivities(intent, 0).forEach { info ->
                            if (!ownPackages.add(info.activityInfo.packageName))
                                return@forEach

                            // The launch intent names the exact activity and carries the category
                            // under which it was found.
                            val launchIntent = Intent(Intent.ACTION_MAIN).addCategory(category)
                                .setClassName(
                                    info.activityInfo.packageName,
                                    info.activityInfo.name
                                )
                                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

                            apps += AppItem(
                                label = info.loadLabel(packageManager).toString(),
                                icon = runCatching { packageManager.getApplicationIcon(info.activityInfo.applicationInfo.packageName) }
                                    .getOrNull(),
                                onClick = StartActivityLauncher(
                                        this@AppsPage,
                                        launchIntent
                                    )
                            )
                        }
                    }

                    // Sorts by label with a collator for the Chinese locale instead of plain
                    // string order.
                    Collator.getInstance(Locale.CHINA)
                        .let { collator ->
                            apps.sortedWith(compareBy(collator) { it.label })
                        }
                }

                // Entries from AppListing come with their own label and icon and open through
                // PassthroughInputLauncher.
                val listed = AppListing.load(host)
                    .map { app ->
                        AppItem(
                            label = app.label,
                            icon = app.icon,
                            onClick = PassthroughInputLauncher(this@AppsPage, app)
                        )
                    }

                // Both settings entries share the system settings icon
                val settingsIcon = runCatching {
                    // If the settings icon cannot be resolved, both settings items show no icon.
                    host.packageManager.getActivityIcon(Intent(Settings.ACTION_SETTINGS))
                }.getOrNull()

                (listed + listOf(
                    AppItem(
                        label = host.getString(R.string.apps_system_settings),
                        icon = settingsIcon,
                        onClick = SettingsLauncher(this@AppsPage)
                    ),
                    AppItem(
                        label = host.getString(R.string.apps_network_settings),
                        icon = settingsIcon,
                        onClick = AppSettingsLauncher(this@AppsPage)
                    )
                ) + installed)
                    .also { items -> adapter.items = items }
                    .also { adapter.notifyDataSetChanged() }
            }
        }
    }

    /**
     * onClick is invoked when the item is chosen; its Boolean result is left to the caller.
     */
    class AppItem(
        val label: String,
        val icon: Drawable?,
        val onClick: () -> Boolean
    )

    inner class AppAdapter : RecyclerView.Adapter<AppAdapter.AppViewHolder>() {
        /**
         * Replaced as a whole list; callers must call notifyDataSetChanged afterwards.
         */
        var items = emptyList<AppItem>()

        override fun onCreateViewHolder(
            parent: ViewGroup,
            viewType: Int
        ) = AppViewHolder(
            LayoutInflater.from(parent.context)
                .inflate(R.layout.item_app, parent, false)
        )

        override fun onBindViewHolder(holder: AppViewHolder, position: Int) {
            holder.iconView.setImageDrawable(items[position].icon)
            holder.labelView.setText(items[position].label)
        }

        override fun getItemCount()
            = items.size

        inner class AppViewHolder(view: View) : RecyclerView.ViewHolder(view) {
            val iconView = view.findViewById<ImageView>(R.id.app_icon)
            val labelView = view.findViewById<TextView>(R.id.app_label)

            init {
                // Focused items grow to 1.06 times their size.
                FocusAnimator.attachFocusScale(view, 1.06f, null, 4)
                view.setOnClickListener(ItemClickListener(this, this@AppAdapter, this@AppsPage, 0))
            }
        }
    }
}
