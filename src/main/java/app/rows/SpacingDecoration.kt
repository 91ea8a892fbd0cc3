package app.rows

import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

/** Item decoration for lists and grids: [edge] around the outside, [gap] between items. */
class SpacingDecoration(private val edge: Int, private val gap: Int) : RecyclerView.ItemDecoration() {
    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        val position = parent.getChildAdapterPosition(view)
        if (position == RecyclerView.NO_POSITION) return
        val count = parent.adapter?.itemCount ?: 0
        when (val lm = parent.layoutManager) {
            is GridLayoutManager -> {
                val span = lm.spanCount
                val column = position % span
                // Every column gets the same total inset, so the cells keep equal widths.
                val total = (2 * edge + (span - 1) * gap) / span
                outRect.left = edge + column * (gap - total)
                outRect.right = total - outRect.left
                outRect.top = if (position < span) edge else 0
                outRect.bottom = if (position / span == (count - 1) / span) edge else gap
            }
            is LinearLayoutManager -> {
                val start = if (position == 0) edge else 0
                val end = if (position == count - 1) edge else gap
                if (lm.orientation == RecyclerView.HORIZONTAL) {
                    outRect.set(start, 0, end, 0)
                } else {
                    outRect.set(0, start, 0, end)
                }
            }
        }
    }
}
