/*
 * Lays children out left to right and wraps to a new line when the next child's margin box would
 * pass the width. onMeasure and onLayout repeat the same wrapping walk, so the line breaks found
 * during measurement match the positions set during layout.
 */
package app.player.ui

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup

class FlowLayout(context: Context) : ViewGroup(context) {
    override fun generateLayoutParams(attrs: AttributeSet) = MarginLayoutParams(context, attrs)
    override fun generateLayoutParams(params: LayoutParams) = MarginLayoutParams(params)
    /**
     * Only MarginLayoutParams are accepted, since both passes cast every child's params to that
     * type.
     */
    override fun checkLayoutParams(params: LayoutParams) = params is MarginLayoutParams
    override fun generateDefaultLayoutParams() = MarginLayoutParams(MarginLayoutParams.WRAP_CONTENT, MarginLayoutParams.WRAP_CONTENT)

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        val w = right - left
        var x = 0
        var y = 0
        var lineHeight = 0
        for (i in 0 until childCount) {
            val child = getChildAt(i)
            val lp = child.layoutParams as MarginLayoutParams
            val cw = child.measuredWidth + lp.leftMargin + lp.rightMargin
            val ch = child.measuredHeight + lp.topMargin + lp.bottomMargin
            // The x > 0 check keeps a child wider than the row at the start of its line, instead
            // of wrapping it below an empty line.
            if (x + cw > w && x > 0) {
                x = 0
                y += lineHeight
                lineHeight = 0
            }
            child.layout(
                x + lp.leftMargin, y + lp.topMargin,
                x + lp.leftMargin + child.measuredWidth, y + lp.topMargin + child.measuredHeight
            )
            x += cw
            lineHeight = maxOf(lineHeight, ch)
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val w = MeasureSpec.getSize(widthMeasureSpec)
        var x = 0
        var y = 0
        var lineHeight = 0
        for (i in 0 until childCount) {
            val child = getChildAt(i)
            measureChild(child, widthMeasureSpec, heightMeasureSpec)
            val lp = child.layoutParams as MarginLayoutParams
            val cw = child.measuredWidth + lp.leftMargin + lp.rightMargin
            val ch = child.measuredHeight + lp.topMargin + lp.bottomMargin
            if (x + cw > w && x > 0) {
                x = 0
                y += lineHeight
                lineHeight = 0
            }
            x += cw
            lineHeight = maxOf(lineHeight, ch)
        }
        setMeasuredDimension(w, y + lineHeight)
    }
}
