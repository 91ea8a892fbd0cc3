package app.page

import androidx.lifecycle.lifecycleScope
import com.bumptech.glide.Glide
import com.we.tv.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Clears Glide's disk cache and the app cache directory on the IO dispatcher. */
fun SettingsPage.clearCache() = activity.lifecycleScope.launch {
    // Glide's clearDiskCache must run off the main thread.
    withContext(Dispatchers.IO) {
        Glide.get(activity).clearDiskCache()
        activity.cacheDir.listFiles()?.forEach { it.deleteRecursively() }
    }
    // The toast runs only after both deletions finish.
    activity.showToast(R.string.cache_cleared)
}
