package app.util

import android.content.Context
import android.media.tv.TvInputManager

/** The TV's passthrough inputs (HDMI and the like), for the apps page. */
object AppListing {
    fun load(context: Context): List<TvInputs.InputInfo> {
        val manager = context.getSystemService(Context.TV_INPUT_SERVICE) as TvInputManager?
            ?: return emptyList()
        return manager.tvInputList
            .filter { it.isPassthroughInput }
            .map { TvInputs.InputInfo(it.loadLabel(context).toString(), it.loadIcon(context), it.id) }
    }
}
