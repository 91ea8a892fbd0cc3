package app.player.ui

import app.media.model.ApiException
import app.util.getApp
import com.we.tv.ui.player.PlayerActivity

internal suspend fun PlayerActivity.loadSeries() {
    // On ApiException, seriesInfo keeps its earlier value. Any other exception reaches the caller.
    try { seriesInfo = getApp(this).contentRepository().series(tid) }
    catch (e: ApiException) { getApp(this).logger().e("series", "tid=$tid ${e.message}") }
}
