/*
 * Caps this scroll view's measured height at a fixed fraction of the display height, so taller
 * content scrolls inside it instead of growing the view.
 */
package cc.sylatro.app.ui.tour

import android.content.Context
import android.util.AttributeSet

import androidx.core.widget.NestedScrollView

import kotlin.math.min

/**
 * A NestedScrollView capped at 45% of the screen height; taller content scrolls inside it.
 */
class TourMaxHeightScrollView @JvmOverloads constructor(
  ctx: Context, attrs: AttributeSet? = null,
) : NestedScrollView(ctx, attrs) {

  override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
    val cap = (resources.displayMetrics.heightPixels * FRACTION).toInt()
    val avail = MeasureSpec.getSize(heightMeasureSpec)
    // With no parent limit only the cap applies; otherwise the smaller one wins, e.g. a 2000 px
    // display gives a cap of 900, so a parent offering 600 yields 600.
    val max = if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED) cap
    else min(avail, cap)
    // AT_MOST lets shorter content stay shorter than the cap.
    super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(max, MeasureSpec.AT_MOST))
  }

  companion object {
    private const val FRACTION = 0.45f
  }
}
