package app.page

import androidx.lifecycle.lifecycleScope
import app.core.ViewUtilsKt
import app.media.model.ApiException
import app.media.model.UpdateInfo
import app.update.UpdateManager
import app.util.app
import com.we.tv.R
import kotlinx.coroutines.launch

/**
 * Manual update check from settings page.
 *
 * Calls POST /handshake, extracts update info, and shows toast if no update.
 */
fun SettingsPage.checkUpdate(updateManager: UpdateManager) = activity.lifecycleScope.launch {
    try {
        val api = activity.app.api
        val body = ViewUtilsKt.buildDeviceInfo(activity, prefs.deviceId)
        val json = api.post("/api/v1/handshake", body)
        // A missing "update" object gives null here, which is treated as already up to date.
        val update = UpdateInfo.Companion.parse(json.optJSONObject("update"))
        if (update == null) {
            activity.showToast(R.string.update_latest)
        } else {
            updateManager.updateIfNeeded(update)
        }
    } catch (e: ApiException) {
        // Only ApiException is shown as a toast; other exceptions are not caught here.
        activity.showToast(e.message ?: "")
    }
}
