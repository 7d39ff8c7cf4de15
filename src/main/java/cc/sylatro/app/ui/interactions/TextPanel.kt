package cc.sylatro.app.ui.interactions

import android.view.View
import android.widget.TextView
import androidx.core.view.doOnPreDraw
import cc.sylatro.app.databinding.ViewTextPanelBinding
import cc.sylatro.app.interact.Interaction
import cc.sylatro.app.ui.common.dp

/**
 * The readable text-stream panel: live-tailing transcript with Pause, a close control and a
 * written (not colour-coded) state. The avatar shows the agent; live/closed is written out.
 * Only the new tail is appended while a stream grows, and auto-scroll yields whenever the
 * user has paused or has scrolled up to read.
 */
class TextPanel(
    internal val b: ViewTextPanelBinding,
    private val onClose: (Interaction) -> Unit,
) {
    /**
     * Read through the binding each time, so it always reflects the context of the current root
     * view.
     */
    private val ctx get() = b.root.context

    private var shownId: Long? = null
    private var shownText = ""
    private var paused = false

    init {
        b.panelPause.setOnClickListener {
            paused = !paused
            renderPause()
            if (!paused) scrollToEnd()
        }
        renderPause()
    }

    /** The interaction this panel is showing, or null when idle. */
    val visibleId: Long? get() = shownId

    fun show(i: Interaction?) {
        if (i == null) {
            // Clearing the id makes the next non-null interaction count as switched, which resets
            // the buffer and the pause state.
            b.root.visibility = View.GONE
            shownId = null
            shownText = ""
            return
        }
        // Any change of interaction id starts over. Pause belongs to one interaction, so the new
        // one follows its tail.
        val switched = shownId == null || i.id != shownId
        if (switched) {
            shownId = i.id
            shownText = ""
            paused = false
            renderPause()
            b.panelText.text = ""
        }
        b.root.visibility = View.VISIBLE

        val agent = InteractionUi.agentName(i)
        b.panelAvatar.setAgent(agent)

        b.panelTitle.text = i.title
        // One accessible stop: title + state (status by writing, never hue).
        b.panelState.text = ctx.getString(
            when {
                !i.status.open -> cc.sylatro.app.R.string.text_panel_closed
                i.streamDone -> cc.sylatro.app.R.string.text_panel_finished
                else -> cc.sylatro.app.R.string.text_panel_live
            },
            agent
        )
        b.panelTitles.contentDescription = "${i.title}. ${b.panelState.text}"

        // The close control, described by whether it closes or only hides.
        b.panelClose.contentDescription = if (i.status.open)
            ctx.getString(cc.sylatro.app.R.string.text_panel_close_desc, agent)
        else
            ctx.getString(cc.sylatro.app.R.string.text_panel_hide_desc)
        b.panelClose.setOnClickListener { onClose(i) }

        b.panelText.contentDescription = null

        val text = i.streamText
        // When the same interaction has unchanged text, the header is still refreshed but the
        // transcript is left alone. This keeps the user's scroll position.
        if (text == shownText && !switched) return

        // Only follow the tail when the user is already there (or just switched content).
        val follow = switched || isAtBottom()

        if (text.isEmpty()) {
            b.panelText.text = ctx.getString(cc.sylatro.app.R.string.text_panel_empty)
            b.panelText.setTextColor(b.panelState.currentTextColor)
        } else {
            b.panelText.setTextColor(b.panelTitle.currentTextColor)
            // Appending needs a non-empty previous text. When the earlier text was empty, the view
            // holds the placeholder string, and appending would leave it in front. A shorter or
            // rewritten text falls through to a full replace.
            if (shownText.isNotEmpty() && text.length > shownText.length && text.startsWith(shownText)) {
                // Smooth live-stream growth: append the new tail only.
                b.panelText.append(text.substring(shownText.length))
            } else {
                // An editable buffer lets later appends extend the text in place.
                b.panelText.setText(text, TextView.BufferType.EDITABLE)
            }
        }
        shownText = text

        if (follow && !paused) scrollToEnd()
    }

    private fun isAtBottom(): Boolean {
        val m = b.panelScroll
        // With no content there is nothing to scroll, so it counts as the bottom.
        val child = m.getChildAt(0) ?: return true
        // Being within 48dp of the end counts as the bottom. For example, at density 1 with
        // content 2000px, viewport 800px and scrollY 1160: 1960 ≥ 1952, so this is the bottom.
        return !m.canScrollVertically(1) ||
            m.scrollY + m.height >= child.height - ctx.dp(48)
    }

    private fun scrollToEnd() {
        // The scroll waits for pre-draw, after layout has measured the grown text. Before that the
        // height would still be the old one.
        b.panelText.doOnPreDraw {
            b.panelScroll.scrollTo(0, b.panelText.height)
        }
        // This forces a draw pass so the pre-draw callback actually runs.
        b.panelText.invalidate()
    }

    private fun renderPause() {
        b.panelPause.setText(
            if (paused) cc.sylatro.app.R.string.text_panel_resume
            else cc.sylatro.app.R.string.text_panel_pause
        )
        b.panelPause.contentDescription = ctx.getString(
            if (paused) cc.sylatro.app.R.string.text_panel_resume_desc
            else cc.sylatro.app.R.string.text_panel_pause_desc
        )
    }

    /** Pads the transcript's bottom by the given inset. */
    fun setBottomInset(px: Int) {
        b.panelScroll.setPadding(0, 0, 0, px)
        if (b.root.visibility == View.VISIBLE) b.root.requestLayout()
    }
}
