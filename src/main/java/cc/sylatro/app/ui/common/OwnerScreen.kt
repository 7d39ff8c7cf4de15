package cc.sylatro.app.ui.common

import android.graphics.Typeface
import android.util.TypedValue
import android.view.Gravity
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.updatePadding
import com.google.android.material.R as M
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.button.MaterialButton
import com.google.android.material.card.MaterialCardView

/**
 * A plain owner screen built in code: a toolbar with [title] and a back arrow, and a scrolling
 * column of section headers, notes, tappable rows and cards with actions. The activity calls
 * [clear] and adds its content again on every render.
 */
class OwnerScreen(private val activity: AppCompatActivity, title: String) {

    /** How a card stands out: it needs the owner, it tells something, or neither. */
    enum class Accent { NEEDS_YOU, NOTICE, NONE }

    private val ctx = activity
    private val column = LinearLayout(ctx).apply {
        orientation = LinearLayout.VERTICAL
        val pad = dp(ctx, 16)
        setPadding(pad, dp(ctx, 8), pad, dp(ctx, 24))
    }

    /** The scrolling part; callers keep and restore its position across a render. */
    val scroll = ScrollView(ctx).apply {
        isFillViewport = true
        addView(column, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
    }

    init {
        val toolbar = MaterialToolbar(ctx).apply {
            this.title = title
            setNavigationIcon(androidx.appcompat.R.drawable.abc_ic_ab_back_material)
            setNavigationContentDescription(androidx.appcompat.R.string.abc_action_bar_up_description)
            setNavigationOnClickListener { activity.onBackPressedDispatcher.onBackPressed() }
        }
        val root = LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundColor(themeColor(ctx, M.attr.colorSurface))
            addView(toolbar, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT))
            addView(scroll, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f))
        }
        ViewCompat.setOnApplyWindowInsetsListener(root) { v, insets ->
            val bars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            v.updatePadding(top = bars.top, bottom = bars.bottom)
            insets
        }
        activity.setContentView(root)
    }

    /** The column the content goes into. */
    fun list(): LinearLayout = column

    /** Removes all content. */
    fun clear() = column.removeAllViews()

    /** A section heading. */
    fun header(text: String) {
        column.addView(label(text, 15f, bold = true).apply {
            setTextColor(themeColor(ctx, M.attr.colorPrimary))
        }, margins(top = 20, bottom = 6))
    }

    /** A quiet line of explanation. */
    fun note(text: String) {
        column.addView(label(text, 13f, bold = false).apply {
            setTextColor(themeColor(ctx, M.attr.colorOnSurfaceVariant))
        }, margins(top = 4, bottom = 8))
    }

    /** A tappable row: a title, an optional line below it, and what a tap does. */
    fun row(title: String, sub: String? = null, action: () -> Unit) {
        val row = LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            minimumHeight = dp(ctx, 56)
            gravity = Gravity.CENTER_VERTICAL
            val pad = dp(ctx, 8)
            setPadding(pad, pad, pad, pad)
            isClickable = true
            isFocusable = true
            background = TypedValue().let { tv ->
                ctx.theme.resolveAttribute(android.R.attr.selectableItemBackground, tv, true)
                ctx.getDrawable(tv.resourceId)
            }
            addView(label(title, 16f, bold = false))
            if (!sub.isNullOrEmpty()) addView(label(sub, 13f, bold = false).apply {
                setTextColor(themeColor(ctx, M.attr.colorOnSurfaceVariant))
            })
            contentDescription = listOfNotNull(title, sub).joinToString(", ")
            setOnClickListener { action() }
        }
        column.addView(row, margins())
    }

    /** A card; [build] adds its lines and buttons. */
    fun card(accent: Accent = Accent.NONE, build: Card.() -> Unit) {
        val card = MaterialCardView(ctx).apply {
            radius = dp(ctx, 12).toFloat()
            cardElevation = 0f
            strokeWidth = dp(ctx, 1)
            when (accent) {
                Accent.NEEDS_YOU -> {
                    strokeColor = themeColor(ctx, M.attr.colorPrimary)
                    setCardBackgroundColor(themeColor(ctx, M.attr.colorPrimaryContainer))
                }
                Accent.NOTICE -> {
                    strokeColor = themeColor(ctx, M.attr.colorTertiary)
                    setCardBackgroundColor(themeColor(ctx, M.attr.colorTertiaryContainer))
                }
                Accent.NONE -> {
                    strokeColor = themeColor(ctx, M.attr.colorOutlineVariant)
                    setCardBackgroundColor(themeColor(ctx, M.attr.colorSurface))
                }
            }
        }
        val body = LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            val pad = dp(ctx, 16)
            setPadding(pad, pad, pad, dp(ctx, 8))
        }
        card.addView(body)
        Card(body).build()
        column.addView(card, margins(top = 6, bottom = 6))
    }

    /** What a card holds, top to bottom; buttons line up at its end. */
    inner class Card internal constructor(private val body: LinearLayout) {
        private var buttons: LinearLayout? = null

        fun title(text: String) {
            body.addView(label(text, 16f, bold = true), margins(bottom = 4))
        }

        fun text(text: String, bold: Boolean = true, marginTopDp: Int = 2) {
            body.addView(label(text, 14f, bold), margins(top = marginTopDp))
        }

        /** Someone else's words, set apart. */
        fun quote(text: String) {
            body.addView(label(text, 14f, bold = false).apply {
                typeface = Typeface.MONOSPACE
                setTextIsSelectable(true)
                val pad = dp(ctx, 10)
                setPadding(pad, pad, pad, pad)
                setBackgroundColor(themeColor(ctx, M.attr.colorSurfaceVariant))
            }, margins(top = 8, bottom = 4))
        }

        /** A line that reports something good. */
        fun ok(text: String) {
            body.addView(label(text, 14f, bold = true).apply {
                setTextColor(themeColor(ctx, M.attr.colorPrimary))
            }, margins(top = 2))
        }

        /** A line that reports a problem. */
        fun warn(text: String) {
            body.addView(label(text, 14f, bold = false).apply {
                setTextColor(themeColor(ctx, M.attr.colorError))
            }, margins(top = 2))
        }

        fun primary(label: String, action: () -> Unit) {
            bar().addView(MaterialButton(ctx).apply {
                text = label
                setOnClickListener { action() }
            }, buttonParams())
        }

        fun secondary(label: String, action: () -> Unit) = secondary(label, false, action)

        /** A quieter button; [danger] colours it as destructive. */
        fun secondary(label: String, danger: Boolean = false, action: () -> Unit) {
            bar().addView(MaterialButton(ctx, null, M.attr.borderlessButtonStyle).apply {
                text = label
                if (danger) setTextColor(themeColor(ctx, M.attr.colorError))
                setOnClickListener { action() }
            }, buttonParams())
        }

        private fun bar(): LinearLayout = buttons ?: LinearLayout(ctx).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.END or Gravity.CENTER_VERTICAL
            body.addView(this, margins(top = 8))
            buttons = this
        }
    }

    private fun label(text: String, sp: Float, bold: Boolean) = TextView(ctx).apply {
        this.text = text
        setTextSize(TypedValue.COMPLEX_UNIT_SP, sp)
        setTextColor(themeColor(ctx, M.attr.colorOnSurface))
        if (bold) setTypeface(typeface, Typeface.BOLD)
    }

    private fun buttonParams() = LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT,
    ).apply { marginStart = dp(ctx, 8) }

    private fun margins(top: Int = 0, bottom: Int = 0) = LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT,
    ).apply {
        topMargin = dp(ctx, top)
        bottomMargin = dp(ctx, bottom)
    }
}
