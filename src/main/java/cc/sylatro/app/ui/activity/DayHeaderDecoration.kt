package cc.sylatro.app.ui.activity

import android.graphics.Canvas
import android.graphics.Rect
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import cc.sylatro.app.R
import cc.sylatro.app.ui.common.Fmt
import java.time.Instant
import java.time.ZoneId

/**
 * Draws a date header above the first entry of each day, plus a sticky
 * header for the day of the topmost visible entry.
 */
class DayHeaderDecoration(
    parent: RecyclerView,
    private val tsAt: (Int) -> Long?,
) : RecyclerView.ItemDecoration() {

    /** Local-timezone epoch day as `Long` — cheap equality, no formatting. */
    fun dayKey(ts: Long): Long =
        Instant.ofEpochMilli(ts).atZone(ZoneId.systemDefault())
            .toLocalDate().toEpochDay()

    /** Whether the entry at @p pos starts a new calendar day. */
    fun isFirstOfDay(pos: Int): Boolean {
        // An entry with no timestamp never gets a header, and neither is it treated as a day
        // boundary for the entry after it.
        val ts = tsAt(pos) ?: return false
        if (pos == 0) return true
        // A previous entry without a timestamp cannot be compared, so this entry starts a new day.
        val prevTs = tsAt(pos - 1) ?: return true
        return dayKey(ts) != dayKey(prevTs)
    }

    // One header view, reused for layout reservation and drawing. It is
    // never attached to the RecyclerView tree.
    private val header = LayoutInflater.from(parent.context)
        .inflate(R.layout.activity_day_header, parent, false) as TextView

    // Header height, measured with sample text and cached per width.
    private var height = 0
    private var measuredWidth = -1

    private fun prepare(parent: RecyclerView, text: String): Int {
        header.text = text
        // Measure against the full RecyclerView width.
        val widthSpec = View.MeasureSpec.makeMeasureSpec(parent.width, View.MeasureSpec.EXACTLY)
        val heightSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
        header.measure(widthSpec, heightSpec)
        // The header is never attached, so no layout pass reaches it. It must be laid out here
        // before draw() can place its text.
        header.layout(0, 0, header.measuredWidth, header.measuredHeight)
        return header.measuredHeight
    }

    private fun headerHeight(parent: RecyclerView): Int {
        val width = parent.width
        // A zero height (e.g. measured before the list had a width) is retried on each call until
        // a real height is obtained.
        if (measuredWidth != width || height == 0) {
            measuredWidth = width
            // Every header reserves the height of this sample label. Drawn labels are measured
            // again but keep this reserved space.
            height = prepare(parent, "Today")
        }
        return height
    }

    override fun getItemOffsets(out: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        val pos = parent.getChildAdapterPosition(view)
        if (pos != RecyclerView.NO_POSITION && isFirstOfDay(pos)) {
            out.top = headerHeight(parent)
        }
    }

    override fun onDrawOver(c: Canvas, parent: RecyclerView, state: RecyclerView.State) {
        // With no children, getChildAt(0) below would return null.
        if (parent.childCount == 0) return
        val height = headerHeight(parent)

        // Inline header at the top of every day boundary.
        for (i in 0 until parent.childCount) {
            val child = parent.getChildAt(i)
            val pos = parent.getChildAdapterPosition(child)
            if (pos != RecyclerView.NO_POSITION && isFirstOfDay(pos)) {
                val ts = tsAt(pos) ?: continue
                drawAt(
                    c,
                    parent,
                    Fmt.day(ts),
                    child.top + child.translationY - height,
                )
            }
        }

        // Sticky header pinned at the top of the current day, pushed
        // up by the header of the next day.
        val topPos = parent.getChildAdapterPosition(parent.getChildAt(0))
        if (topPos == RecyclerView.NO_POSITION) return
        val topTs = tsAt(topPos) ?: return
        var sticky = parent.paddingTop.toFloat()
        val currentDay = dayKey(topTs)
        // Child 0 defines the current day, so the search for the next day starts at 1.
        for (i in 1 until parent.childCount) {
            val child = parent.getChildAt(i)
            val pos = parent.getChildAdapterPosition(child)
            val ts = if (pos == RecyclerView.NO_POSITION) null else tsAt(pos)
            if (ts != null && dayKey(ts) != currentDay) {
                val next = child.top + child.translationY - height
                // The next day's inline header pushes the sticky one up. With height 40 and
                // padding 0, an inline header top at 30 gives sticky = -10.
                if (next < sticky + height) sticky = next - height
                break
            }
        }
        drawAt(c, parent, Fmt.day(topTs), sticky)
    }

    private fun drawAt(c: Canvas, parent: RecyclerView, text: String, top: Float) {
        // This overwrites the shared view's measurement. The cached height stays as it was.
        prepare(parent, text) // Remeasure is required for variable text.
        c.save()
        c.translate(0f, top)
        header.draw(c)
        c.restore()
    }
}
