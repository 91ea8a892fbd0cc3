package app.update

import android.app.Activity
import app.util.app

/** The update screen's retry button: starts the failed download again. */
class RetryAction(private val activity: Activity) : () -> Unit {
    override fun invoke() {
        val updates = activity.app.updates
        (updates.state as? UpdateManager.UpdateState.Failed)?.let { updates.startDownload(it.info) }
    }
}
