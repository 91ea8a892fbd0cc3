package app.update

import android.app.Activity
import app.util.app

/** The update screen's install button: installs the downloaded package. */
class InstallAction(private val activity: Activity) : () -> Unit {
    override fun invoke() {
        activity.app.updates.tryInstall(activity)
    }
}
