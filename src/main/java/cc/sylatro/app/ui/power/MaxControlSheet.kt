/*
 * Builds the content view for a Maximum Control confirmation sheet by inflating
 * power_confirm_dialog, filling its title, lead text and warning, then adding checklist sections
 * and two closing notes. Each section is an uppercase header followed by a chip group of
 * icon-and-label cells. When an incomplete MissingAccess is passed, the sections list missing
 * permissions and settings with warning icons. Otherwise they list the given capabilities and the
 * fixed setting rows with check icons. The helpers keep no state, and sizes come from dp, which
 * scales by screen density.
 */
package cc.sylatro.app.ui.power

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Typeface
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.text.style.StyleSpan
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import cc.sylatro.app.R
import cc.sylatro.app.capability.Capability
import cc.sylatro.app.power.PowerAccess
import cc.sylatro.app.ui.common.themeColor
import com.google.android.material.chip.ChipGroup

/**
 * Applies Maximum Control through one reviewed sheet: capabilities and the system settings it
 * turns on, then the warning. When access is still missing, the sheet lists the missing
 * permissions and settings instead.
 */
object MaxControlSheet {

    /**
     * String resources shown under the settings header in the normal branch, displayed in this
     * order.
     */
    private val settingRows = listOf(
        R.string.max_sheet_device_tools,
        R.string.max_sheet_always_on,
        R.string.max_sheet_callbacks,
        R.string.max_sheet_lock_screen,
        R.string.max_sheet_read_aloud,
        R.string.max_sheet_crash_reports,
        R.string.max_sheet_tallies,
        R.string.max_sheet_captures,
        R.string.max_sheet_open_on_arrival,
        R.string.max_sheet_most_capable,
    )

    // Short labels for capability rows. Anything without a mapping falls back to its long title.
    private val shortNames = mapOf(
        "sounds" to R.string.max_sheet_short_sounds,
        "screen_share" to R.string.max_sheet_short_screen_share,
        "phone" to R.string.max_sheet_short_phone,
        "controls" to R.string.max_sheet_short_controls,
        "usage" to R.string.max_sheet_short_usage,
        "notifications" to R.string.max_sheet_short_notifications,
        "health_connect" to R.string.max_sheet_short_health,
        "shares" to R.string.max_sheet_short_shares,
        "downloads" to R.string.max_sheet_short_downloads,
        "clipboard" to R.string.max_sheet_short_clipboard,
        "video" to R.string.max_sheet_short_video,
        "ocr" to R.string.max_sheet_short_ocr,
        "schedule" to R.string.max_sheet_short_schedule,
    )

    /**
     * Looks up a short label by cap.id. For example, "ocr" resolves max_sheet_short_ocr, while an
     * id missing from the map returns cap.title unchanged.
     */
    private fun nameFor(ctx: Context, cap: Capability): String = shortNames[cap.id]?.let(ctx::getString) ?: cap.title

    /**
     * Returns the inflated root without attaching or showing it. Leaving missing as null selects
     * the capability listing.
     */
    fun build(
        ctx: Context,
        title: String,
        /** Capabilities listed under one section. */
        features: List<Capability>,
        /** The assistant's name, when known; used in the intro text. */
        agentName: String?,
        missing: PowerAccess.MissingAccess? = null,
    ): View {
        // Inflated with a null parent, so the caller must add the returned view to a container.
        val dialog = LayoutInflater.from(ctx).inflate(R.layout.power_confirm_dialog, null)
        dialog.findViewById<TextView>(R.id.title).text = title
        // Any non-null agentName, even an empty one, selects the agent variant, which receives the
        // name as its format argument.
        dialog.findViewById<TextView>(R.id.lead).text = agentName?.let { ctx.getString(R.string.max_sheet_intro_agent, it) } ?: ctx.getString(R.string.max_sheet_intro)
        // The warning is set before the branch, so it appears in both modes.
        dialog.findViewById<TextView>(R.id.warningText).text =
            warning(ctx, ctx.getString(R.string.power_confirm_warning))

        val box = dialog.findViewById<LinearLayout>(R.id.points)
        // At density 2.0 this padding is 24 px left, 20 px right and 16 px bottom.
        box.setPadding(dp(ctx, 12), 0, dp(ctx, 10), dp(ctx, 8))
        // The missing-access listing is used only when missing is non-null and not complete. A
        // complete MissingAccess falls through to the normal listing.
        if (missing != null && !missing.complete) {
            // Replaces the lead text set above. If both missing lists are empty, the box stays
            // empty under this intro.
            dialog.findViewById<TextView>(R.id.lead).setText(R.string.max_missing_intro)
            if (missing.permissions.isNotEmpty()) {
                box.addView(header(ctx, ctx.getString(R.string.max_missing_access_title)))
                box.addView(flow(ctx, missing.permissions, pending = true))
            }
            if (missing.settings.isNotEmpty()) {
                box.addView(header(ctx, ctx.getString(R.string.max_missing_settings_title)))
                box.addView(flow(ctx, missing.settings, pending = true))
            }
        } else {
            // The header receives features.size as its format argument. An empty list shows a
            // count of 0 with an empty chip group.
            box.addView(header(ctx, ctx.getString(R.string.max_sheet_features, features.size)))
            box.addView(flow(ctx, features.map { nameFor(ctx, it) }, pending = false))
            box.addView(header(ctx, ctx.getString(R.string.max_sheet_settings)))
            box.addView(flow(ctx, settingRows.map(ctx::getString), pending = false))
        }

        val notes = dialog.findViewById<LinearLayout>(R.id.notes)
        // Both notes are appended in this order regardless of branch.
        for (n in listOf(R.string.max_sheet_android_asks, R.string.max_sheet_pause)) notes.addView(note(ctx, ctx.getString(n)))
        return dialog
    }

    /**
     * ChipGroup moves cells to a new row when the width runs out. Vertical spacing is 0 because
     * each cell carries 2dp of top and bottom padding. Cells built here are never wrapped.
     */
    private fun flow(ctx: Context, items: List<String>, pending: Boolean): View {
        val group = ChipGroup(ctx)
        group.chipSpacingHorizontal = dp(ctx, 8)
        group.chipSpacingVertical = 0
        items.forEach { group.addView(cell(ctx, it, wrap = false, pending = pending), ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)) }
        return group
    }

    /**
     * Only the label and ". " are bold and amber, because both spans end at prefix.length. For a
     * label "Warning", characters 0 to 8 are styled and the body keeps the default style.
     */
    private fun warning(ctx: Context, text: String): CharSequence {
        val prefix = ctx.getString(R.string.firstrun_warning_label) + ". "
        val sp = SpannableStringBuilder(prefix + text)
        sp.setSpan(StyleSpan(Typeface.BOLD), 0, prefix.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        sp.setSpan(ForegroundColorSpan(ctx.getColor(R.color.firstrun_amber)), 0, prefix.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        return sp
    }

    /**
     * 11sp, centered text with 2dp of space above, for lines stacked in the notes container.
     */
    private fun note(ctx: Context, s: String): TextView =
        text(ctx, s, 11f, com.google.android.material.R.attr.colorOnSurfaceVariant).apply {
            gravity = Gravity.CENTER_HORIZONTAL
            setPadding(0, dp(ctx, 2), 0, 0)
        }

    // One checklist cell: a check or warning icon (when [pending]) and its label, top-aligned when [wrap].
    private fun cell(ctx: Context, label: String, wrap: Boolean, pending: Boolean) =
        LinearLayout(ctx).apply {
            orientation = LinearLayout.HORIZONTAL
            // TOP keeps the icon beside the first line of a multi-line label. The 1dp topMargin
            // below nudges it to match.
            gravity = if (wrap) Gravity.TOP else Gravity.CENTER_VERTICAL
            setPadding(0, dp(ctx, 2), 0, dp(ctx, 2))
            addView(
                ImageView(ctx).apply {
                    // The icon is excluded from accessibility, so screen readers announce only the
                    // label.
                    setImageResource(if (pending) R.drawable.ic_warning else R.drawable.ic_check)
                    imageTintList = ColorStateList.valueOf(ctx.themeColor(com.google.android.material.R.attr.colorPrimary))
                    importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
                },
                LinearLayout.LayoutParams(dp(ctx, 13), dp(ctx, 13)).apply {
                    topMargin = if (wrap) dp(ctx, 1) else 0
                },
            )
            // With wrap, the label takes zero width and weight 1, filling the space after the icon
            // and wrapping inside it. Otherwise it sizes to its content.
            addView(
                text(ctx, label, 10.5f, com.google.android.material.R.attr.colorOnSurface).apply {
                    includeFontPadding = false
                    setPadding(dp(ctx, 5), 0, 0, 0)
                },
                if (wrap) LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
                else LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT),
            )
        }

    private fun header(ctx: Context, label: String): View =
        text(ctx, label, 10.5f, com.google.android.material.R.attr.colorPrimary).apply {
            isAllCaps = true
            letterSpacing = 0.12f
            typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
            // Marked as a heading so screen readers can jump between sections. The 8dp top padding
            // separates it from the previous group.
            isAccessibilityHeading = true
            setPadding(0, dp(ctx, 8), 0, dp(ctx, 3))
        }

    private fun text(ctx: Context, s: String, sp: Float, colorAttr: Int) = TextView(ctx).apply {
        text = s
        // Size is set in sp, so it follows the user's font scale. The color is resolved from a
        // theme attribute through themeColor.
        setTextSize(TypedValue.COMPLEX_UNIT_SP, sp)
        setTextColor(ctx.themeColor(colorAttr))
    }

    /**
     * toInt truncates toward zero. For example, 13 at density 1.5 gives 19.5, which becomes 19 px,
     * and 5 at 0.75 becomes 3 px.
     */
    private fun dp(ctx: Context, v: Int) =
        (v * ctx.resources.displayMetrics.density).toInt()
}
