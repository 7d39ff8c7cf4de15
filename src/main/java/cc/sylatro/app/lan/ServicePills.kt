/*
 * Arranges children as wrapping rows of pills, left to right or mirrored under right-to-left
 * layout, with a 6 dp gap between pills and between rows. onMeasure and onLayout apply the same
 * wrapping rule, so the laid-out rows match the measured height.
 */
package cc.sylatro.app.lan

import android.content.Context
import android.view.ViewGroup

class ServicePills(context: Context) : ViewGroup(context) {
    private val gap = (6 * resources.displayMetrics.density).toInt()

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val width = MeasureSpec.getSize(widthMeasureSpec)
        var x = 0
        var rowHeight = 0
        var height = 0
        for (index in 0 until childCount) {
            val child = getChildAt(index)
            child.measure(
                MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED)
            )
            // When x is 0, a pill wider than the row stays on the current row rather than leaving
            // an empty row above it. With width 100, 40 px pills and a 6 px gap, x goes 46 then
            // 92, and the third pill wraps since 92 + 40 > 100.
            if (x > 0 && x + child.measuredWidth > width) {
                height += rowHeight + gap
                x = 0
                rowHeight = 0
            }
            x += child.measuredWidth + gap
            rowHeight = maxOf(rowHeight, child.measuredHeight)
        }
        // The loop only sums rows when it wraps, so the final row is added here; with no children
        // the wanted height is 0.
        setMeasuredDimension(width, resolveSize(height + rowHeight, heightMeasureSpec))
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        val rtl = layoutDirection == LAYOUT_DIRECTION_RTL
        val width = right - left
        var x = 0
        var y = 0
        var rowHeight = 0
        for (index in 0 until childCount) {
            val child = getChildAt(index)
            if (x > 0 && x + child.measuredWidth > width) {
                y += rowHeight + gap
                x = 0
                rowHeight = 0
            }
            // Under right-to-left layout, x is counted from the right edge.
            val childLeft = if (rtl) width - x - child.measuredWidth else x
            child.layout(childLeft, y, childLeft + child.measuredWidth, y + child.measuredHeight)
            x += child.measuredWidth + gap
            rowHeight = maxOf(rowHeight, child.measuredHeight)
        }
    }

    override fun generateDefaultLayoutParams(): LayoutParams =
        LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT)
}
