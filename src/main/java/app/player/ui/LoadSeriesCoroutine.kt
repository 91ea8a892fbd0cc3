/*
 * Loads seriesInfo for tid; an ApiException is reported to stats and leaves seriesInfo unchanged.
 */
package app.player.ui

import app.media.model.ApiException
import app.util.app
import com.we.tv.ui.player.PlayerActivity

internal suspend fun PlayerActivity.loadSeries() {
    try { seriesInfo = app.content.series(tid) }
    catch (e: ApiException) { app.stats.reportError("series", "tid=$tid ${e.message}") }
}
