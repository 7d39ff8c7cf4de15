package cc.sylatro.app.ui.common

import android.content.Context
import android.graphics.Paint
import android.util.AttributeSet
import android.util.TypedValue

import androidx.appcompat.widget.AppCompatTextView

import kotlin.math.abs

/**
 * TextView that fits its text to one line filling the full available width.
 *
 * onMeasure scales the text size so the text spans the width, then corrects
 * any remaining difference with textScaleX.
 */
class FitWidthTextView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = android.R.attr.textViewStyle
) : AppCompatTextView(context, attrs, defStyleAttr) {

    init {
        isSingleLine = true
        includeFontPadding = false
        // Linear, subpixel text keeps width close to proportional to size, so one rescale lands
        // near the target.
        paintFlags = paintFlags or Paint.SUBPIXEL_TEXT_FLAG or Paint.LINEAR_TEXT_FLAG
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // Only exact widths are fitted. Wrap or at-most widths keep the current size.
        if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.EXACTLY) {
            val width = MeasureSpec.getSize(widthMeasureSpec) -
                compoundPaddingLeft - compoundPaddingRight
            val fit = fitText(paint, text?.toString().orEmpty(), width.toFloat())
            if (fit != null) {
                // The tolerances skip setters with unchanged values. setTextSize requests another
                // layout and could loop.
                if (abs(fit.first - textSize) > 0.01f) setTextSize(TypedValue.COMPLEX_UNIT_PX, fit.first)
                if (abs(fit.second - textScaleX) > 0.0001f) textScaleX = fit.second
            }
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
    }

    companion object {
        /**
         * Pure fit for [text] into [width] px: the text size and scale-x that make
         * one line fill the width.
         * Null when the text is empty, the width is non-positive or the text
         * measures nothing.
         */
        fun fitText(paint: Paint, text: String, width: Float): Pair<Float, Float>? {
            if (text.isEmpty() || width <= 0f) return null
            // Measuring at scale-x 1 ignores the scale from a previous pass; otherwise the fits
            // would compound.
            val p = Paint(paint).apply { textScaleX = 1f }
            val natural = p.measureText(text)
            if (natural <= 0f) return null

            // Scale the text size so the word fits the full width.
            p.textSize = paint.textSize * width / natural
            val scaled = p.measureText(text)
            // Corrects measurement that isn't linear: if it measures 297, the factor is 300/297 ≈
            // 1.0101.
            val factor = if (scaled > 0f) width / scaled else 1f
            return p.textSize to factor
        }
    }
}
