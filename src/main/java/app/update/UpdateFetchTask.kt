package app.update

import app.core.ViewUtilsKt.buildDeviceInfo
import app.media.model.ApiException
import app.media.model.UpdateInfo
import app.util.app
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The start-up update fetch: asks the server for its update info as the manual check does and
 * hands it to [UpdateManager.updateIfNeeded]; a failure goes to its errorListener.
 */
class UpdateFetchTask(private val updates: UpdateManager) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        val app = updates.context.app
        try {
            val json = app.api.post("/api/v1/handshake", buildDeviceInfo(app, app.prefs.deviceId))
            val update = UpdateInfo.Companion.parse(json.optJSONObject("update"))
            withContext(Dispatchers.Main) { updates.updateIfNeeded(update) }
        } catch (e: ApiException) {
            withContext(Dispatchers.Main) { updates.errorListener?.invoke(e.message ?: "") }
        }
    }
}
