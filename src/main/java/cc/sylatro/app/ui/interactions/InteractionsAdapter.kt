package cc.sylatro.app.ui.interactions

import android.content.res.ColorStateList
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.core.view.ViewCompat
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat
import androidx.core.view.accessibility.AccessibilityViewCommand
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import cc.sylatro.app.R
import cc.sylatro.app.databinding.InteractionsRowBinding
import cc.sylatro.app.databinding.InteractionsSectionBinding
import cc.sylatro.app.interact.Control
import cc.sylatro.app.interact.IKind
import cc.sylatro.app.interact.IStatus
import cc.sylatro.app.interact.Interaction
import cc.sylatro.app.ui.common.Fmt
import cc.sylatro.app.ui.common.dp
import cc.sylatro.app.ui.common.themeColor

/**
 * Rows + section headers for the Interactions timeline: an inbox row is a small avatar, a
 * headline, a summary line, an "Open" pill and a chevron (inline expand). Tapped [Control.Link]s
 * are reported to the host through [onLink].
 *
 * **Section headers.** A "waiting" section header shows the waiting count; otherwise an "Earlier"
 * header is shown. Waiting is decided by [InteractionUi.waiting].
 *
 * **Emphasis.** Waiting interactions render on a higher surface with elevation and a leading
 * stripe (questions → primary, others → secondary); non-waiting rows are visibly muted.
 *
 * **Expansion.** [InteractionUi.defaultExpanded] with sticky per-row [overrides]. A manual toggle
 * pins the user's choice so it survives re-binds; answering / closing leaves the state untouched.
 *
 * The image thumbnail is loaded by the host through [loadThumb].
 */
class InteractionsAdapter(
    private val drafts: Drafts,
    private val onOpen: (Interaction) -> Unit,
    private val onExpanded: (Interaction) -> Unit,
    private val onAnswer: (Interaction, String?, Map<String, String>) -> Unit,
    private val onClose: (Interaction) -> Unit,
    private val onLink: (Control.Link, View) -> Unit,
    private val loadThumb: (Interaction, ImageView) -> Unit,
) : ListAdapter<InteractionRow, RecyclerView.ViewHolder>(DIFF) {

    /**
     * Per-row expand choices keyed by interaction id. An entry overrides the default and stays for
     * the adapter's lifetime, because nothing here removes it.
     */
    val overrides = HashMap<Long, Boolean>()

    /**
     * With no entry the default applies. After one toggle of a collapsed-by-default row the entry
     * is true, and it stays true across re-binds and list updates.
     */
    fun isExpanded(i: Interaction): Boolean =
        overrides[i.id] ?: InteractionUi.defaultExpanded(i)

    fun interactionAt(position: Int): Interaction? =
        (getItem(position) as? InteractionRow.Item)?.i

    override fun getItemViewType(position: Int): Int =
        if (getItem(position) is InteractionRow.Section) TYPE_SECTION else TYPE_ITEM

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        return if (viewType == TYPE_SECTION) {
            SectionHolder(InteractionsSectionBinding.inflate(inflater, parent, false))
        } else {
            Holder(InteractionsRowBinding.inflate(inflater, parent, false))
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (val row = getItem(position)) {
            is InteractionRow.Section -> bindSection(holder as SectionHolder, row)
            is InteractionRow.Item -> bindItem(holder as Holder, row.i)
        }
    }

    private fun bindSection(h: SectionHolder, s: InteractionRow.Section) {
        val ctx = h.b.root.context
        h.b.label.text = if (s.waiting) {
            ctx.getString(R.string.interactions_section_waiting, s.count)
        } else {
            ctx.getString(R.string.interactions_section_earlier)
        }
        h.b.label.setTextColor(
            ctx.themeColor(
                if (s.waiting) com.google.android.material.R.attr.colorPrimary
                else com.google.android.material.R.attr.colorOnSurfaceVariant,
            ),
        )
    }

    private fun bindItem(h: Holder, i: Interaction) {
        val b = h.b
        val ctx = b.root.context
        // HTML / text rows only expand when there is text or an answer to show; other kinds always can.
        val expandable = (i.kind != IKind.HTML && i.kind != IKind.TEXT) ||
            !i.text.isNullOrBlank() || i.status == IStatus.ANSWERED
        // An override of true is ignored on a row that cannot expand, so an old entry never opens
        // an empty body.
        val expanded = expandable && isExpanded(i)
        val headline = InteractionUi.headline(ctx, i)
        val statusLabel = InteractionUi.statusLabel(ctx, i.status)
        val agoLong = Fmt.ago(i.createdAt)
        val waiting = InteractionUi.waiting(i)

        // Waiting interactions are the things that need the user: heavier weight via surface +
        // elevation. Everything else recedes (lower surface, flat) so the row still reads as a list
        // item but clearly isn't the thing the user needs to act on.
        b.card.setCardBackgroundColor(
            ctx.themeColor(
                if (waiting) com.google.android.material.R.attr.colorSurfaceContainer
                else com.google.android.material.R.attr.colorSurfaceContainerLow,
            ),
        )
        b.card.cardElevation = if (waiting) ctx.dp(2).toFloat() else 0f

        // Leading accent bar on waiting rows (primary/question vs secondary/attention). Coloured
        // leading edge only — never a colored border.
        b.stripe.visibility = if (waiting) View.VISIBLE else View.INVISIBLE
        b.stripe.background = GradientDrawable().apply {
            cornerRadius = ctx.dp(2).toFloat()
            setColor(ctx.themeColor(if (InteractionUi.isQuestion(i)) com.google.android.material.R.attr.colorPrimary else com.google.android.material.R.attr.colorSecondary))
        }

        b.headline.setTextColor(
            ctx.themeColor(
                if (waiting) com.google.android.material.R.attr.colorOnSurface
                else com.google.android.material.R.attr.colorOnSurfaceVariant,
            ),
        )
        // Pending rows and waiting, unexpired questions are bolded; every other row reads at a
        // uniform, non-bold weight so the timeline parses at a glance.
        val unresolved = i.status == IStatus.PENDING ||
            (InteractionUi.isQuestion(i) && waiting && i.status != IStatus.EXPIRED)
        b.headline.typeface = if (unresolved)
            Typeface.create("sans-serif-medium", Typeface.BOLD) else
            Typeface.create("sans-serif", Typeface.NORMAL)
        b.avatar.setAgent(InteractionUi.agentName(i))
        b.headline.text = if (i.title.isBlank()) headline else i.title
        // Collapsed headlines clip at two lines; expanded ones show in full.
        b.headline.maxLines = if (expanded) Int.MAX_VALUE else 2

        b.time.text = Fmt.agoShort(i.createdAt)

        // rowSummary can return null, which hides the line. It also depends on expanded, so
        // toggling can change the summary text.
        val summary = InteractionUi.rowSummary(ctx, i, expanded)
        b.summary.visibility = if (summary != null) View.VISIBLE else View.GONE
        b.summary.text = summary
        b.summary.setTextColor(
            ctx.themeColor(
                // Answered rows use the theme's success colour; the rest stay muted metadata.
                if (i.status == IStatus.ANSWERED) R.attr.colorSuccess
                else com.google.android.material.R.attr.colorOnSurfaceVariant,
            ),
        )

        // Header a11y: the whole clickable header is described once; expand state lives in the
        // state description.
        b.header.contentDescription = ctx.getString(
            R.string.interactions_row_a11y, headline.toString(), statusLabel, agoLong,
        )
        ViewCompat.setStateDescription(
            b.header,
            ctx.getString(
                if (expanded) R.string.interactions_expanded else R.string.interactions_collapsed,
            ),
        )

        // Tapping the header opens the interaction; expand / collapse are offered as a11y actions.
        b.header.setOnClickListener { onOpen(i) }
        // Passing a null label and command removes the action, so expand is offered only while the
        // row is collapsed and expandable.
        ViewCompat.replaceAccessibilityAction(
            b.header,
            AccessibilityNodeInfoCompat.AccessibilityActionCompat.ACTION_EXPAND,
            if (!expanded && expandable) ctx.getString(R.string.interactions_expand) else null,
            if (!expanded && expandable) AccessibilityViewCommand { _, _ -> toggle(h); true } else null,
        )
        // Collapse is offered only while expanded. Both actions go through toggle, so they follow
        // the same override rules as the chevron.
        ViewCompat.replaceAccessibilityAction(
            b.header,
            AccessibilityNodeInfoCompat.AccessibilityActionCompat.ACTION_COLLAPSE,
            if (expanded) ctx.getString(R.string.interactions_collapse) else null,
            if (expanded) AccessibilityViewCommand { _, _ -> toggle(h); true } else null,
        )
        // Holders are recycled, so the custom close action from the previous binding is removed
        // first. Otherwise actions would pile up, or a row would close the interaction it showed
        // before.
        if (h.closeActionId != -1) {
            ViewCompat.removeAccessibilityAction(b.header, h.closeActionId)
            h.closeActionId = -1
        }
        // Unlike the close icon, this action is added on every waiting row, whether or not it can
        // expand.
        if (InteractionUi.waiting(i)) {
            h.closeActionId = ViewCompat.addAccessibilityAction(
                b.header,
                ctx.getString(R.string.interactions_close),
            ) { _, _ -> onClose(i); true }
        }

        // "Open" pill: the labelled entry to open HTML / text interactions.
        b.open.visibility = if (i.kind == IKind.HTML || i.kind == IKind.TEXT) View.VISIBLE else View.GONE
        // The label names what is being opened: a stack, a card or a text.
        b.open.contentDescription = ctx.getString(
            if (InteractionUi.isStack(i)) R.string.interactions_stack_open
            else if (i.kind == IKind.HTML) R.string.interactions_card_open else R.string.interactions_text_open,
        ) + ", " + headline
        b.open.setOnClickListener { onOpen(i) }
        // Weighted, not loud: the pill recedes on non-waiting rows, lifts on the waiting one.
        b.open.backgroundTintList = ColorStateList.valueOf(
            ctx.themeColor(
                if (waiting) com.google.android.material.R.attr.colorPrimaryContainer
                else com.google.android.material.R.attr.colorSurfaceContainerHighest,
            ),
        )
        b.open.setTextColor(
            ctx.themeColor(
                if (waiting) com.google.android.material.R.attr.colorOnPrimaryContainer
                else com.google.android.material.R.attr.colorOnSurfaceVariant,
            ),
        )

        // Chevron only on expandable rows; it expands inline.
        b.chevron.visibility = if (expandable) View.VISIBLE else View.GONE
        // Waiting rows that can't expand get a close icon in the header instead.
        b.closeIcon.visibility = if (!expandable && waiting) View.VISIBLE else View.GONE
        b.closeIcon.contentDescription = ctx.getString(R.string.interactions_close) + ", " + headline
        b.closeIcon.setOnClickListener { onClose(i) }
        b.chevron.rotation = if (expanded) 180f else 0f
        b.chevron.contentDescription =
            ctx.getString(if (expanded) R.string.interactions_collapse else R.string.interactions_expand)
        b.chevron.setOnClickListener { toggle(h) }

        // Body: the full text, the image, the interactive controls, then the answer + Close for
        // waiting rows. It is only shown and filled when expanded.
        b.body.visibility = if (expanded) View.VISIBLE else View.GONE
        // Collapsed rows drop their body content, so a recycled holder keeps no controls, image or
        // image tag from another interaction. The rest of the body is not filled.
        if (!expanded) {
            b.controls.removeAllViews()
            b.image.setImageDrawable(null)
            b.image.tag = null
            return
        }
        // Hidden for null or blank text. The text still opens the interaction on tap and stays
        // reachable by accessibility services.
        b.text.visibility = if (i.text.isNullOrBlank()) View.GONE else View.VISIBLE
        b.text.text = i.text
        b.text.setOnClickListener { onOpen(i) }
        b.text.importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_YES
        // The host loads the thumbnail. Without an image, the view and its tag are cleared so a
        // recycled view shows nothing stale.
        if (i.image != null) {
            b.image.visibility = View.VISIBLE
            b.image.contentDescription = ctx.getString(R.string.interactions_image, InteractionUi.agentName(i))
            b.image.setOnClickListener { onOpen(i) }
            loadThumb(i, b.image)
        } else {
            b.image.visibility = View.GONE
            b.image.setImageDrawable(null)
            b.image.tag = null
        }
        InteractionUi.buildControls(b.controls, i, drafts, { s, v -> onAnswer(i, s, v) }, onLink = onLink)
        val answer = InteractionUi.answerSummary(ctx, i)
        b.answer.visibility = if (answer == null) View.GONE else View.VISIBLE
        b.answer.text = answer
        b.close.visibility = if (InteractionUi.waiting(i)) View.VISIBLE else View.GONE
        b.close.contentDescription = ctx.getString(R.string.interactions_close) + ", " + headline
        b.close.setOnClickListener { onClose(i) }
    }

    /**
     * Looks the row up by its current adapter position at tap time, not the interaction captured
     * at bind. If the list changed in between, the row now shown is toggled.
     */
    private fun toggle(h: Holder) {
        val pos = h.bindingAdapterPosition
        // NO_POSITION occurs while the holder is being removed or awaiting layout; the tap is
        // dropped.
        if (pos == RecyclerView.NO_POSITION) return
        val item = interactionAt(pos) ?: return
        // Pins the opposite of the effective state, so toggling a default-expanded row stores
        // false.
        val now = !isExpanded(item)
        overrides[item.id] = now
        // The re-bind applies the new state. onExpanded fires only when expanding.
        notifyItemChanged(pos)
        if (now) onExpanded(item)
    }

    class Holder(val b: InteractionsRowBinding) : RecyclerView.ViewHolder(b.root) {
        /**
         * -1 (RecyclerView.NO_ID) means no custom close action is registered on this holder.
         */
        var closeActionId = RecyclerView.NO_ID.toInt()
    }

    class SectionHolder(val b: InteractionsSectionBinding) : RecyclerView.ViewHolder(b.root)

    companion object {
        private const val TYPE_ITEM = 1
        private const val TYPE_SECTION = 0

        val DIFF = object : DiffUtil.ItemCallback<InteractionRow>() {
            override fun areItemsTheSame(a: InteractionRow, b: InteractionRow): Boolean =
                when {
                    // Sections are matched by their waiting flag alone, so there is at most one of
                    // each. A changed count keeps identity but still rebinds, because contents
                    // compare the whole Section.
                    a is InteractionRow.Section && b is InteractionRow.Section -> a.waiting == b.waiting
                    // Rows keep identity by id. Only changes visible through contentKey rebind
                    // them, so a field outside that key does not refresh the row.
                    a is InteractionRow.Item && b is InteractionRow.Item -> a.i.id == b.i.id
                    else -> false
                }

            override fun areContentsTheSame(a: InteractionRow, b: InteractionRow): Boolean =
                when {
                    a is InteractionRow.Section && b is InteractionRow.Section -> a == b
                    a is InteractionRow.Item && b is InteractionRow.Item ->
                        InteractionUi.contentKey(a.i) == InteractionUi.contentKey(b.i)
                    else -> false
                }
        }
    }
}
