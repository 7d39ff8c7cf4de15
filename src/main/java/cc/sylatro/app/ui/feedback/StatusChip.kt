package cc.sylatro.app.ui.feedback

import android.graphics.Color
import android.widget.TextView
import cc.sylatro.app.feedback.ReportStatus
import cc.sylatro.app.feedback.StatusMachine
import cc.sylatro.app.ui.common.dp
import cc.sylatro.app.ui.common.themeColor
import com.google.android.material.R
import android.graphics.drawable.GradientDrawable

/**
 * Status pill styling. Mapping:
 * seen → primaryContainer, in progress → secondaryContainer, fixed →
 * successContainer, reopened → errorContainer, confirmed → muted outline
 * treatment, anything else → surfaceContainerHigh. Never colour alone:
 * `StatusMachine.label` is the legible text set on the chip.
 */
object StatusChip {

    /**
     * Material attributes come from the imported Material R; the success pair is an app attribute,
     * hence the fully qualified app R.
     */
    fun style(v: TextView, s: ReportStatus) {
        val ctx = v.context
        val (container, onColour) = when (s) {
            ReportStatus.SEEN        -> R.attr.colorPrimaryContainer to R.attr.colorOnPrimaryContainer
            ReportStatus.IN_PROGRESS -> R.attr.colorSecondaryContainer to R.attr.colorOnSecondaryContainer
            ReportStatus.FIXED       -> cc.sylatro.app.R.attr.colorSuccessContainer to cc.sylatro.app.R.attr.colorOnSuccessContainer
            ReportStatus.REOPENED    -> R.attr.colorErrorContainer to R.attr.colorOnErrorContainer
            // 0 marks "no fill attribute"; only CONFIRMED produces it, and the drawable below
            // draws an outline instead.
            ReportStatus.CONFIRMED   -> 0 to R.attr.colorOnSurfaceVariant
            else                     -> R.attr.colorSurfaceContainerHigh to R.attr.colorOnSurfaceVariant
        }
        // A fresh drawable per call, so restyling one chip never changes another's background.
        val bg = GradientDrawable().apply {
            cornerRadius = dp(ctx, 8).toFloat()
            if (container == 0) {
                // confirmed: muted outline, no fill
                setColor(Color.TRANSPARENT)
                setStroke(dp(ctx, 1), themeColor(ctx, R.attr.colorOutline))
            } else {
                setColor(themeColor(ctx, container))
            }
        }
        v.background = bg
        v.setTextColor(themeColor(ctx, onColour))
        // Text is always set, so the status never depends on colour alone.
        v.text = StatusMachine.label(s)
    }
}
