package nav

import app.media.model.ApiException
import app.util.app
import com.we.tv.ui.main.MainActivity

/** Loads the channels and rebuilds the main screen's rail with them. */
class StartupTask(private val activity: MainActivity) {
    suspend fun run() {
        try {
            activity.channels = activity.app.content.channels()
        } catch (e: ApiException) {
            return
        }
        activity.railAdapter.items = activity.buildNavItems()
        activity.railAdapter.refresh()
    }
}
