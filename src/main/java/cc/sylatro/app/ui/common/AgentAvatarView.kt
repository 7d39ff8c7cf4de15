package cc.sylatro.app.ui.common

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Typeface
import android.util.AttributeSet
import android.view.View

import cc.sylatro.app.R

import java.util.Locale

import kotlin.math.min

/**
 * The glyph badge that stands in for an agent's avatar: a solid circle in one
 * of eight tones, the first letter of the name in a matching tone. The hue is
 * stable per name, so every surface shows the same identity.
 */
class AgentAvatarView @JvmOverloads constructor(
    ctx: Context,
    attrs: AttributeSet? = null
) : View(ctx, attrs) {

    private val bg = Paint(Paint.ANTI_ALIAS_FLAG)
    private val fg = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        textAlign = Paint.Align.CENTER
        typeface = Typeface.DEFAULT_BOLD
    }
    private var letter = "?"

    init {
        importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO
    }

    /** Bind the badge to an agent label: hue by name hash, letter by first char. */
    fun setAgent(name: String?) {
        // An empty name shows "B" but still takes a hashed slot colour, not the neutral pair.
        letter = name?.firstOrNull()?.toString()?.uppercase(Locale.ROOT) ?: "B"
        // mod(8) is never negative, even for a negative hashCode, so any name gets slot 0..7. -1
        // only marks a null name. Lowercasing gives "Ann" and "ann" the same hue.
        val slot = name?.lowercase(Locale.ROOT)?.hashCode()?.mod(8) ?: -1
        if (slot < 0) {
            // No agent name: flat neutral theme colours.
            bg.color = context.themeColor(com.google.android.material.R.attr.colorSurfaceContainerHigh)
            fg.color = context.themeColor(com.google.android.material.R.attr.colorOnSurfaceVariant)
        } else {
            bg.color = context.getColor(BG[slot])
            fg.color = context.getColor(FG[slot])
        }
        contentDescription = name ?: "Sylatro"
        invalidate()
    }

    override fun onDraw(c: Canvas) {
        val r = min(width, height) / 2f
        c.drawCircle(width / 2f, height / 2f, r, bg)
        // The letter size follows the radius, so the glyph scales with the view.
        fg.textSize = r * 0.95f
        // Ascent is negative, so this moves the baseline until the glyph's box sits centred
        // vertically.
        val y = height / 2f - (fg.descent() + fg.ascent()) / 2
        c.drawText(letter, width / 2f, y, fg)
    }

    companion object {
        /** Background and letter colours, one pair per slot. */
        private val BG = intArrayOf(
            R.color.avatar_bg_0, R.color.avatar_bg_1, R.color.avatar_bg_2, R.color.avatar_bg_3,
            R.color.avatar_bg_4, R.color.avatar_bg_5, R.color.avatar_bg_6, R.color.avatar_bg_7
        )
        /**
         * Both arrays need exactly eight entries to match the mod(8) slot.
         */
        private val FG = intArrayOf(
            R.color.avatar_fg_0, R.color.avatar_fg_1, R.color.avatar_fg_2, R.color.avatar_fg_3,
            R.color.avatar_fg_4, R.color.avatar_fg_5, R.color.avatar_fg_6, R.color.avatar_fg_7
        )
    }
}
