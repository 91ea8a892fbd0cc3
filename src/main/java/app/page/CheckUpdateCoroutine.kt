package app.page

import androidx.lifecycle.lifecycleScope
import app.core.buildDeviceInfo
import app.media.model.ApiException
import app.media.model.UpdateInfo
import app.update.UpdateManager
import app.util.getApp
import com.we.tv.R
import kotlinx.coroutines.launch

/**
 * Manual update check from settings page.
 *
 * Calls POST /handshake, extracts update info, and shows toast if no update.
 */
fun SettingsPage.checkUpdate(updateManager: UpdateManager) = host.lifecycleScope.launch {
    try {
        val api = getApp(host).apiClient
        val body = buildDeviceInfo(host, prefs.deviceId())
        val json = api.post("/api/v1/handshake", body)
        // A missing "update" object gives null here, which is treated as already up to date.
        val update = UpdateInfo.fromJson(json.optJSONObject("update"))
        if (update == null) {
            host.showToast(R.string.update_latest)
        } else {
            updateManager.updateIfNeeded(update)
        }
    } catch (e: ApiException) {
        // Only ApiException is shown as a toast; other exceptions are not caught here.
        host.showToast(e.message ?: "")
    }
}
