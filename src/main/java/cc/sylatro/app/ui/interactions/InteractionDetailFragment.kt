package cc.sylatro.app.ui.interactions

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewOutlineProvider
import android.view.inputmethod.InputMethodManager
import android.widget.ImageView
import android.os.Bundle
import androidx.activity.OnBackPressedCallback
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.updatePadding
import androidx.fragment.app.Fragment
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.navigation.NavOptions
import androidx.navigation.fragment.findNavController
import cc.sylatro.app.BridgeApp
import cc.sylatro.app.R
import cc.sylatro.app.databinding.FragmentInteractionDetailBinding
import cc.sylatro.app.interact.IKind
import cc.sylatro.app.interact.IStatus
import cc.sylatro.app.interact.Interaction
import cc.sylatro.app.interact.NotifRules
import cc.sylatro.app.ui.common.Fmt
import cc.sylatro.app.ui.common.dp
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.snackbar.Snackbar
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * One interaction: its text, image and controls, or, for a free-form card,
 * a stack of web views. An answered question can be reopened through the
 * "back to questions" link and submitted again.
 */
class InteractionDetailFragment : Fragment() {

    /**
     * Throws once the view is destroyed. Code that may run late, such as coroutines, reads binding
     * and returns on null instead.
     */
    private val bind get() = binding!!
    internal val app get() = requireActivity().application as BridgeApp

    internal val interactionId get() = requireArguments().getLong("interactionId")

    internal var binding: FragmentInteractionDetailBinding? = null

    private var current: Interaction? = null
    private val drafts = Drafts()

    /** True while the questions form is showing instead of the answer. */
    internal var editingAnswer = false

    /** A form answer is in flight: sent, outcome not yet back. */
    private var localAnswerInFlight = false

    /** The pending close after an answer, if any. */
    private var closeAfterSend: Job? = null

    /** Content key of what is on screen; null forces a rebuild. */
    private var shownKey: List<Any?>? = null

    /** The web view of each loaded card. */
    private val cards = HashMap<Long, CardWebView>()

    /** Cards whose web view crashed; they are not loaded again. */
    private val crashed = HashSet<Long>()

    /** Answered cards reopened to be answered again. */
    private val cardEditing = HashSet<Long>()

    /** an answer for this card is in flight. */
    private val cardInFlight = HashSet<Long>()

    /** The cards of the stack as last rendered. */
    internal var stack: List<Interaction> = emptyList()

    internal var seenAsked = false

    /** The card in focus, kept across recreation. */
    internal var focusId = 0L

    /** Opened by an arriving card rather than from the inbox. */
    internal val arrival: Boolean get() = requireArguments().getBoolean("arrival", false)

    /** Opened without the person asking: on arrival, or as the next card. */
    internal val automatic: Boolean
        get() = arrival || requireArguments().getBoolean("automatic", false)

    /** The card stack, once a free-form card is shown. */
    internal var stackView: CardStackView? = null

    override fun onCreateView(
        inflater: LayoutInflater, container: android.view.ViewGroup?, savedInstanceState: Bundle?,
    ): View {
        binding = FragmentInteractionDetailBinding.inflate(inflater, container, false)
        return bind.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // The toolbar takes the status bar inset, the scroll content the
        // nav bar and keyboard insets.
        ViewCompat.setOnApplyWindowInsetsListener(bind.toolbar) { v, insets ->
            val status = insets.getInsets(WindowInsetsCompat.Type.statusBars()).top
            v.updatePadding(top = status)
            // The insets are returned unconsumed, so sibling views get them as well.
            insets
        }
        ViewCompat.setOnApplyWindowInsetsListener(bind.scroll) { v, insets ->
            val bars = insets.getInsets(WindowInsetsCompat.Type.navigationBars() or WindowInsetsCompat.Type.ime())
            v.updatePadding(bottom = bars.bottom)
            insets
        }
        // The card box keeps its own bottom margin plus the nav bar and keyboard insets.
        val baseMargin = (bind.cardBox.layoutParams as ViewGroup.MarginLayoutParams).bottomMargin
        // Clips the card content to the box's outline.
        bind.cardBox.clipToOutline = true
        ViewCompat.setOnApplyWindowInsetsListener(bind.cardBox) { v, insets ->
            val bars = insets.getInsets(WindowInsetsCompat.Type.navigationBars() or WindowInsetsCompat.Type.ime())
            val lp = v.layoutParams as ViewGroup.MarginLayoutParams
            lp.bottomMargin = baseMargin + bars.bottom
            v.layoutParams = lp
            insets
        }

        editingAnswer = savedInstanceState?.getBoolean("editingAnswer") ?: false
        savedInstanceState?.getLongArray("cardEditing")?.forEach { cardEditing.add(it) }
        // A saved focus of 0 counts as none and falls back to the opened card.
        focusId = savedInstanceState?.getLong("focusId", interactionId)?.takeIf { it != 0L } ?: interactionId

        bind.stackPrev.setOnClickListener { stackView?.let { it.go(it.position - 1) } }
        bind.stackNext.setOnClickListener { stackView?.let { it.go(it.position + 1) } }

        bind.backToQuestions.setOnClickListener { backToQuestions() }
        bind.cardBackToQuestions.setOnClickListener { backToQuestions() }
        bind.toolbar.setNavigationOnClickListener { navigateBack() }
        // Tied to the view lifecycle, so the callback goes away with the view.
        requireActivity().onBackPressedDispatcher.addCallback(viewLifecycleOwner,
            object : OnBackPressedCallback(true) {
                override fun handleOnBackPressed() = navigateBack()
            })
        bind.toolbar.setOnMenuItemClickListener { item ->
            val i = current ?: return@setOnMenuItemClickListener false
            when (item.itemId) {
                R.id.interactions_play -> SpeakHook.speak?.invoke(requireContext().applicationContext,
                    InteractionUi.agentName(i), i.title, i.text)
                R.id.interactions_close -> close(i)
                else -> return@setOnMenuItemClickListener false
            }
            true
        }

        // Forces the first render after the view is recreated to rebuild, even when the card is
        // unchanged.
        shownKey = null
        renderMenu()
        viewLifecycleOwner.lifecycleScope.launch {
            // Observation runs only while the view is at least STARTED. It is cancelled on stop
            // and started again on the next start.
            viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) { FocusRefreshWatcher(this@InteractionDetailFragment).watch() }
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        outState.putBoolean("editingAnswer", editingAnswer)
        outState.putLongArray("cardEditing", cardEditing.toLongArray())
        outState.putLong("focusId", focusId)
        super.onSaveInstanceState(outState)
    }

    /**
     * Back on a single answered card that is not being edited reopens its
     * questions; anywhere else it navigates up.
     */
    private fun navigateBack() {
        val i = current
        val reopening = i?.status == IStatus.ANSWERED &&
            !isEditing(i) && stack.size <= 1
        if (reopening) backToQuestions() else findNavController().navigateUp()
    }

    private fun isEditing(i: Interaction) =
        if (i.kind == IKind.HTML) cardEditing.contains(i.id) else editingAnswer

    /** Reopen an answered card to change it, rather than to look at it. */
    private fun backToQuestions() {
        val i = current ?: return
        if (i.kind == IKind.HTML) {
            // A free-form card cannot be reopened while its answer is still in flight.
            if (i.status != IStatus.ANSWERED || cardInFlight.contains(i.id)) return
            closeAfterSend?.cancel()
            closeAfterSend = null
            cardEditing.add(i.id)
            // The old web view is dropped and the crash mark cleared, so ensureCard builds a fresh
            // page that takes answers again.
            cards.remove(i.id)?.let { runCatching { it.release() } }
            crashed.remove(i.id)
            renderStack(stack, i)
            Snackbar.make(bind.root, R.string.interactions_resubmit_hint, Snackbar.LENGTH_LONG).show()
            return
        }
        if (i.status != IStatus.ANSWERED || localAnswerInFlight) return
        closeAfterSend?.cancel()
        closeAfterSend = null
        editingAnswer = true
        // Start from what was sent, so re-submitting is a change and not a retype.
        i.answer?.optJSONObject("values")?.let { values ->
            val it = values.keys()
            while (it.hasNext()) {
                val name = it.next()
                drafts.set(i.id, name, values.optString(name))
            }
        }
        // The content key has not changed, so it must be cleared for render to rebuild the form in
        // editing mode.
        shownKey = null
        render(i)
        Snackbar.make(bind.root, R.string.interactions_resubmit_hint, Snackbar.LENGTH_LONG).show()
    }

    /** Shows the play and close items only where they can act. */
    private fun renderMenu() {
        val b = binding ?: return
        val i = current
        b.toolbar.menu.findItem(R.id.interactions_play)
            ?.isVisible = i != null && SpeakHook.speak != null
        b.toolbar.menu.findItem(R.id.interactions_close)
            ?.isVisible = i != null && InteractionUi.waiting(i) && i.kind != IKind.HTML
    }

    internal fun render(i: Interaction?) {
        val b = binding ?: return
        current = i

        // A card cancelled while an arrival screen shows it closes the screen shortly.
        if (arrival && i?.status == IStatus.CANCELLED && closeAfterSend == null) {
            finishSoon(1500L)
        }

        // "Back to questions" appears only where it can reopen a question.
        b.backToQuestions.visibility =
            if (i?.status == IStatus.ANSWERED && !editingAnswer &&
                InteractionUi.isQuestion(i) && i.kind != IKind.HTML)
                View.VISIBLE else View.GONE
        b.cardBackToQuestions.visibility =
            if (i?.status == IStatus.ANSWERED && !editingAnswer &&
                InteractionUi.isQuestion(i) && i.kind == IKind.HTML) View.VISIBLE else View.GONE

        renderMenu()

        if (i == null) {
            b.header.visibility = View.GONE
            b.banner.visibility = View.GONE
            b.image.visibility = View.GONE
            b.text.visibility = View.GONE
            b.controls.removeAllViews()
            b.answer.visibility = View.GONE
            b.title.setText(R.string.interactions_not_found)
            shownKey = null
            return
        }

        // Rebuild only when what the card shows has changed, so typed
        // drafts survive a redelivered card.
        val key = InteractionUi.contentKey(i)
        // An unchanged key returns early. A caller that needs a rebuild anyway must clear shownKey
        // first, as backToQuestions does.
        if (key == shownKey) return
        // False on the first build after shownKey was cleared. Only that build loads the image, so
        // a redelivered card does not fetch it again.
        val redraw = shownKey != null
        shownKey = key

        val ctx = requireContext()
        val agent = InteractionUi.agentName(i)

        // A free-form card is shown in the card stack instead of the form.
        if (i.kind == IKind.HTML) {
            // Swaps in this card's fresh state within the last rendered stack. If nothing has been
            // rendered yet, the stack is just this card.
            renderStack(stack.map { c -> if (c.id == i.id) i else c }.ifEmpty { listOf(i) }, i)
            return
        }
        b.header.visibility = View.VISIBLE

        b.avatar.setAgent(agent)
        b.from.text = getString(R.string.interactions_from, agent)
        b.time.text = "${Fmt.ago(i.createdAt)} · ${Fmt.dateTime(i.createdAt)}"
        InteractionUi.styleStatus(b.status, i.status)
        b.header.contentDescription =
            "${b.from.text}, ${b.time.text}, ${InteractionUi.statusLabel(ctx, i.status)}"

        val banner = when (i.status) {
            IStatus.EXPIRED -> getString(
                if (i.kind == IKind.QUESTION) R.string.interactions_late_banner
                else R.string.interactions_expired_banner, agent)
            IStatus.CANCELLED -> getString(R.string.interactions_cancelled_banner, agent)
            IStatus.DISMISSED -> getString(R.string.interactions_closed_banner, agent)
            else -> null
        }
        b.banner.visibility = if (banner != null) View.VISIBLE else View.GONE
        b.banner.text = banner

        b.title.text = i.title
        b.text.visibility = if (i.text.isNullOrBlank()) View.GONE else View.VISIBLE
        b.text.text = i.text

        if (!redraw) loadImage(i)

        InteractionUi.buildControls(b.controls, i, drafts,
            { button, values -> answer(i, button, values) },
            editingAnswer,
            { c, anchor -> InteractionUi.openLink(anchor, c) })

        val summary = InteractionUi.answerSummary(ctx, i)
        b.answer.visibility = if (summary != null) View.VISIBLE else View.GONE
        b.answer.text = summary
    }

    // --- the stack ---------------------------------------------------------

    /** Shows free-form cards as a stack, one web view per card. */
    internal fun renderStack(all: List<Interaction>, focus: Interaction) {
        val b = binding ?: return
        val ctx = requireContext()
        // A screen opened automatically leaves out cards that asked not to take over.
        val cards = all.ifEmpty { listOf(focus) }
            .filter { !(automatic && it.noTakeover) }
        // Nothing left to show: end the takeover, or leave the screen.
        if (cards.isEmpty()) {
            if (arrival) finishTakeover() else findNavController().navigateUp()
            return
        }
        b.scroll.visibility = View.GONE
        b.cardBox.visibility = View.VISIBLE
        // The focus id is passed to setIds only when the stack view is first created. Later
        // renders keep whatever position the stack already has.
        val fresh = stackView == null
        val stack = stackView ?: CardStackView(ctx).also { v ->
            b.cardFrame.addView(v, android.view.ViewGroup.LayoutParams(
                android.view.ViewGroup.LayoutParams.MATCH_PARENT,
                android.view.ViewGroup.LayoutParams.MATCH_PARENT))
            v.onMoved = { pos -> onStackMoved(pos) }
            v.answersBySwipe = { pos ->
                this@InteractionDetailFragment.stack.getOrNull(pos)?.let { card -> swipeAnswers(card) } ?: false
            }
            v.onSwipeAnswer = { pos, dir ->
                this@InteractionDetailFragment.stack.getOrNull(pos)?.let { swipeAnswer(it, dir) }
            }
            stackView = v
        }
        this.stack = cards
        // A stack of several cards sits off the edges; a single card fills the frame.
        val inset = if (cards.size > 1) dp(ctx, 8) else 0
        b.cardFrame.setPadding(inset, inset, inset, inset)

        // Release the web views of cards that left the stack.
        for (gone in stack.setIds(cards.map { it.id }, if (fresh) focus.id else null)) {
            this.cards.remove(gone)?.let { runCatching { it.release() } }
        }
        // focusId follows the stack's position, so that position survives recreation.
        cards.getOrNull(stack.position)?.let { focusId = it.id }
        ensureVisibleCards()
        cards.forEach { updateCard(it) }
        renderChrome()
    }

    /** Make sure the card in front, and the one after it, are loaded. */
    private fun ensureVisibleCards() {
        val s = stackView ?: return
        // Loads the front card and the one behind it. For example, position 2 loads cards 2 and 3;
        // at the last position only one card is loaded.
        listOfNotNull(stack.getOrNull(s.position), stack.getOrNull(s.position + 1))
            .forEach { ensureCard(it) }
    }

    /** Creates a card's web view once, unless it already exists or has crashed. */
    private fun ensureCard(i: Interaction) {
        val s = stackView ?: return
        val html = i.html ?: return
        // A card is never built twice. A crashed card stays out until backToQuestions clears it
        // from crashed.
        if (cards.containsKey(i.id) || crashed.contains(i.id)) return
        val rootCtx = requireContext()
        // In a stack of several cards each slot gets a rounded, bordered frame.
        val host = s.slot(i.id).also {
            // Whether a slot is framed depends on the stack size when the slot is created.
            if (stack.size > 1) {
                it.setBackgroundResource(R.drawable.interactions_bg_card_frame)
                val edge = dp(rootCtx, 1)
                it.setPadding(edge, edge, edge, edge)
                it.outlineProvider = ViewOutlineProvider.BACKGROUND
                it.clipToOutline = true
            }
        }
        // The callbacks capture the id, not the Interaction, because replace() swaps the entry for
        // fresh state.
        val cardId = i.id
        val wv = CardWebView(rootCtx, { data -> answerCard(cardId, data) }, { cardCrashed(cardId) }, cardId)
        wv.contentDescription = getString(R.string.interactions_card_desc, InteractionUi.agentName(i))
        host.addView(wv, android.view.ViewGroup.LayoutParams(
            android.view.ViewGroup.LayoutParams.MATCH_PARENT,
            android.view.ViewGroup.LayoutParams.MATCH_PARENT))
        wv.load(html)
        this.cards[i.id] = wv
        updateCard(i)
    }

    /**
     * Show an answered card's answer, or stop a card accepting answers once
     * its status no longer takes one.
     */
    private fun updateCard(i: Interaction) {
        val wv = cards[i.id] ?: return
        val editing = cardEditing.contains(i.id)
        when {
            // The branches are checked in order. Only an answered card that is neither reopened
            // nor in flight shows its confirmation. Any other card whose status no longer takes an
            // answer just stops accepting.
            i.status == IStatus.ANSWERED && !editing && !cardInFlight.contains(i.id) ->
                wv.showConfirmation(i.answer,
                    getString(R.string.interactions_confirmation_title),
                    getString(R.string.interactions_confirmation_history, InteractionUi.agentName(i)))
            !i.status.acceptsAnswer(editing) -> wv.stopAccepting()
        }
    }

    private fun onStackMoved(at: Int) {
        val i = stack.getOrNull(at) ?: return
        focusId = i.id
        stackView?.let { s ->
            val imm = requireContext().getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.hideSoftInputFromWindow(s.windowToken, 0)
        }
        // Moving to another card cancels a pending close.
        closeAfterSend?.cancel()
        closeAfterSend = null
        ensureVisibleCards()
        renderChrome()
    }

    /** Everything that belongs to the chrome, or to the card the chrome is about. */
    private fun renderChrome() {
        val b = binding ?: return
        val s = stackView ?: return
        val i = stack.getOrNull(s.position) ?: return
        val ctx = requireContext()
        current = i
        // An arrival screen closes once its card is cancelled and nothing in
        // the stack is still waiting.
        if (arrival && i.status == IStatus.CANCELLED &&
            stack.none { InteractionUi.waiting(it) } && closeAfterSend == null) {
            finishSoon(1500L)
        }
        val agent = InteractionUi.agentName(i)
        b.backToQuestions.visibility = View.GONE
        b.cardBackToQuestions.visibility = if (
            i.status == IStatus.ANSWERED && !cardEditing.contains(i.id)) View.VISIBLE else View.GONE
        renderMenu()
        b.toolbar.title = getString(R.string.interactions_card_from, agent)
        b.toolbar.subtitle = i.title
        InteractionUi.styleStatus(b.cardStatus, i.status)

        val total = stack.size
        b.stackBar.visibility = if (total > 1) View.VISIBLE else View.GONE
        if (total > 1) {
            b.stackPosition.text = getString(R.string.interactions_stack_position, s.position + 1, total)
            b.stackPosition.contentDescription =
                getString(R.string.interactions_stack_position_a11y, s.position + 1, total)
            b.stackPrev.isEnabled = s.position > 0
            b.stackPrev.alpha = if (s.position > 0) 1f else 0.3f
            b.stackNext.isEnabled = s.position < total - 1
            b.stackNext.alpha = if (s.position < total - 1) 1f else 0.3f
            InteractionUi.buildDots(b.stackDots, stack, s.position)
        }

        // Swipe hints show only where a swipe would answer the card.
        val swipe = i.swipe?.takeIf { total > 1 && swipeAnswers(i) }
        b.swipeHints.visibility = if (swipe != null) View.VISIBLE else View.GONE
        swipe?.let {
            b.swipeLeft.text = getString(R.string.interactions_swipe_left_hint, it.left)
            b.swipeRight.text = getString(R.string.interactions_swipe_right_hint, it.right)
        }

        val note = when {
            crashed.contains(i.id) -> getString(R.string.interactions_card_crashed, agent)
            i.status == IStatus.ANSWERED -> InteractionUi.answerSummary(ctx, i)
            i.status == IStatus.EXPIRED -> getString(R.string.interactions_late_banner, agent)
            i.status == IStatus.CANCELLED -> getString(R.string.interactions_cancelled_banner, agent)
            i.status == IStatus.DISMISSED -> getString(R.string.interactions_closed_banner, agent)
            else -> null
        }
        b.cardNote.visibility = if (note != null) View.VISIBLE else View.GONE
        b.cardNote.text = note

        // Dismiss is offered only while the card is still waiting.
        b.cardDismiss.visibility = if (InteractionUi.waiting(i)) View.VISIBLE else View.GONE
        b.cardDismiss.contentDescription = getString(R.string.interactions_card_dismiss_desc, agent)
        b.cardDismiss.setOnClickListener { close(i) }
    }

    /**
     * Only a card in a stack that offers swipe answers, still accepts an
     * answer and has none in flight may be answered by swipe.
     */
    private fun swipeAnswers(i: Interaction) =
        i.swipe != null && stack.size > 1 && i.status.acceptsAnswer() &&
            !cardInFlight.contains(i.id)

    /** A card whose web view crashed is dropped and not loaded again. */
    private fun cardCrashed(id: Long) {
        crashed.add(id)
        cards.remove(id)?.let { runCatching { it.release() } }
        renderChrome()
    }

    /** Swap a card's entry for freshly fetched state. */
    private fun replace(i: Interaction) {
        // Does nothing if the card is no longer in the stack.
        stack = stack.map { if (it.id == i.id) i else it }
    }

    /** A card's own answer, with the data its page sent. */
    private fun answerCard(cardId: Long, data: Any) {
        if (binding == null || !isAdded) return
        // The id is marked in flight before the coroutine starts, so a second submit from the page
        // is dropped until the outcome is back.
        if (cardInFlight.contains(cardId)) return
        cardInFlight.add(cardId)
        // Read at send time; the card may leave editing while the request is running.
        val editing = cardEditing.contains(cardId)
        val store = app.interactions
        viewLifecycleOwner.lifecycleScope.launch {
            val result = withContext(Dispatchers.IO) { AnswerCardRequest(store, cardId, data, editing).run() }
            val b = binding ?: return@launch
            result.onSuccess { fresh ->
                cardEditing.remove(cardId)
                replace(fresh)
                // Checked before this card leaves the in-flight set. It does not depend on that,
                // because nextWaiting never returns the card it starts from.
                val more = nextWaiting(cardId) != null
                cards[cardId]?.showConfirmation(fresh.answer,
                    getString(R.string.interactions_confirmation_title),
                    getString(
                        when {
                            more -> R.string.interactions_confirmation_next
                            stack.size > 1 && stack.any { it.id != cardId && InteractionUi.waiting(it) } ->
                                R.string.interactions_confirmation_stay
                            else -> R.string.interactions_confirmation_detail
                        }, InteractionUi.agentName(fresh)), 5_000L)
                // Cleared only after the confirmation is shown, so renderChrome and swipeAnswers
                // treat the card as no longer in flight.
                cardInFlight.remove(cardId)
                renderChrome()
                afterAnswer(cardId)
            }.onFailure { e ->
                cardInFlight.remove(cardId)
                // Still on screen and still answerable: try again.
                cards[cardId]?.retryAnswer()
                Snackbar.make(b.root, getString(R.string.interactions_answer_failed,
                    e.message ?: e.javaClass.simpleName), Snackbar.LENGTH_LONG).show()
            }
        }
    }

    /** The index of the next waiting card after [cardId], wrapping around. */
    internal fun nextWaiting(cardId: Long): Int? {
        // Walks forward from the card and wraps around, stopping when it gets back to the start.
        // Example: in a stack of 4 with the card at index 2, it checks 3, then 0, then 1, and
        // returns null on reaching 2 again. A card that is not in the stack, or a stack of one,
        // has no next card.
        val i = stack.indexOfFirst { it.id == cardId }
        if (i < 0 || stack.size < 2) return null
        var j = i
        do {
            j = (j + 1) % stack.size
            if (j == i) return null
            // A waiting card is skipped if an answer for it is in flight, or if this screen opened
            // automatically and the card asked not to take over. This is the same filter that
            // renderStack applies.
            if (InteractionUi.waiting(stack[j]) && (!automatic || !stack[j].noTakeover) &&
                !cardInFlight.contains(stack[j].id)) return j
        } while (true)
    }

    /** What the view does once an answer has landed. */
    private fun afterAnswer(cardId: Long) {
        // The view's lifecycle owner is captured, so the job ends when this view is destroyed.
        val owner = viewLifecycleOwner
        closeAfterSend?.cancel()
        closeAfterSend = owner.lifecycleScope.launch {
            AfterAnswerJob(owner, this@InteractionDetailFragment, cardId).run(this)
        }
    }

    /** A card answered by a swipe in direction [dir]. */
    private fun swipeAnswer(i: Interaction, dir: String) {
        if (binding == null || cardInFlight.contains(i.id)) return
        cardInFlight.add(i.id)
        val store = app.interactions
        viewLifecycleOwner.lifecycleScope.launch {
            val result = withContext(Dispatchers.IO) { swipeAnswerResult(store, i, dir) }
            // Cleared as soon as the result is back, even when the view has gone, so the set never
            // keeps a stale id.
            cardInFlight.remove(i.id)
            val b = binding ?: return@launch
            result.onSuccess { fresh ->
                replace(fresh)
                // Falls back to the raw direction if the card gives no label for it.
                val label = i.swipe?.label(dir) ?: dir
                cards[i.id]?.showConfirmation(fresh.answer,
                    getString(R.string.interactions_confirmation_title),
                    getString(R.string.interactions_swipe_sent, label))
                renderChrome()
                Snackbar.make(b.root, getString(R.string.interactions_swipe_sent, label),
                    Snackbar.LENGTH_SHORT).show()
                // Only the card still in front moves on after its answer.
                val inFront = stackView?.currentId == i.id
                if (inFront) afterAnswer(i.id)
            }.onFailure { e ->
                // Pull the card back so it can be answered again, by hand.
                val back = stack.indexOfFirst { it.id == i.id }
                if (back >= 0) stackView?.go(back)
                renderChrome()
                Snackbar.make(b.root, getString(R.string.interactions_answer_failed,
                    e.message ?: e.javaClass.simpleName), Snackbar.LENGTH_LONG).show()
            }
        }
    }

    /** Loads the card's image on an IO thread, sized to the screen width. */
    private fun loadImage(i: Interaction) {
        val image = i.image
        val bound = binding ?: return
        if (image == null) {
            bound.image.visibility = View.GONE
            return
        }
        val store = app.interactions
        // The width is read on the main thread before switching to IO.
        val maxWidth = resources.displayMetrics.widthPixels
        viewLifecycleOwner.lifecycleScope.launch {
            val bitmap = withContext(Dispatchers.IO) { InteractionThumbLoader(store, image, maxWidth)() }
            val b = binding ?: return@launch
            b.image.visibility = if (bitmap == null) View.GONE else View.VISIBLE
            if (bitmap != null) {
                b.image.setImageBitmap(bitmap)
                b.image.contentDescription =
                    getString(R.string.interactions_image, InteractionUi.agentName(i)) + ". " +
                        getString(R.string.interactions_image_hint)
                b.image.setOnClickListener { showBig(image, InteractionUi.agentName(i)) }
            }
        }
    }

    /** The image at the size of the screen's longer edge, in a dialog. */
    private fun showBig(name: String, agent: String) {
        val store = app.interactions
        // For example, a 1080×2400 screen gives 2400.
        val screen = maxOf(resources.displayMetrics.widthPixels, resources.displayMetrics.heightPixels)
        viewLifecycleOwner.lifecycleScope.launch {
            // If the image cannot be loaded, no dialog is shown.
            val bitmap = withContext(Dispatchers.IO) { BigImageThumbLoader(store, name, screen)() } ?: return@launch
            if (binding == null) return@launch
            val image = ImageView(requireContext()).apply {
                adjustViewBounds = true
                scaleType = ImageView.ScaleType.FIT_CENTER
                setImageBitmap(bitmap)
                contentDescription = getString(R.string.interactions_image, agent)
            }
            MaterialAlertDialogBuilder(requireContext())
                .setView(image)
                .setPositiveButton(R.string.interactions_ok, null)
                .show()
        }
    }

    private fun answer(i: Interaction, button: String?, values: Map<String, String>) {
        // One form answer at a time; further taps are ignored until the outcome is back.
        if (localAnswerInFlight) return
        localAnswerInFlight = true
        // Captured at tap time, because editingAnswer can change before the request finishes.
        val editing = editingAnswer
        val store = app.interactions
        viewLifecycleOwner.lifecycleScope.launch {
            val result = withContext(Dispatchers.IO) {
                AnswerRequest(store, i, button, values, editing).run()
            }
            // Reset before the binding check, so a result that arrives after the view is gone
            // still clears the flag.
            localAnswerInFlight = false
            val b = binding ?: return@launch
            result.onSuccess {
                // The drafts and the editing flag are cleared before render, so the rebuilt form
                // shows the sent answer and not the draft.
                drafts.clear(i.id)
                editingAnswer = false
                render(it)
                Snackbar.make(b.root,
                    getString(R.string.interactions_sent_snack, InteractionUi.agentName(i)),
                    Snackbar.LENGTH_SHORT).show()
                if (arrival) {
                    finishSoon(1500L)
                }
            }.onFailure { e ->
                Snackbar.make(b.root, getString(R.string.interactions_answer_failed,
                    e.message ?: e.javaClass.simpleName), Snackbar.LENGTH_LONG).show()
            }
        }
    }

    private fun close(i: Interaction) {
        val store = app.interactions
        viewLifecycleOwner.lifecycleScope.launch {
            // A failed close is reported, and the screen stays open.
            val result = withContext(Dispatchers.IO) { CloseRequest(store, i).run() }
            val b = binding ?: return@launch
            result.onSuccess { fresh ->
                // A free-form card keeps its web view; only its entry and the chrome update.
                if (fresh?.kind == IKind.HTML) {
                    replace(fresh)
                    renderChrome()
                } else if (fresh != null) {
                    render(fresh)
                }
                Snackbar.make(b.root,
                    getString(R.string.interactions_closed_snack, InteractionUi.agentName(i)),
                    Snackbar.LENGTH_SHORT).show()
                if (arrival) {
                    finishSoon(1500L)
                }
            }.onFailure { e ->
                Snackbar.make(b.root, getString(R.string.interactions_answer_failed,
                    e.message ?: e.javaClass.simpleName), Snackbar.LENGTH_LONG).show()
            }
        }
    }

    /** Close the screen after [afterMs], replacing any pending close. */
    private fun finishSoon(afterMs: Long) {
        // Does nothing without a view. Cancelling the earlier job means delays never stack: the
        // latest call decides when the screen closes.
        if (binding == null) return
        closeAfterSend?.cancel()
        val owner = viewLifecycleOwner
        closeAfterSend = owner.lifecycleScope.launch {
            FinishSoonJob(afterMs, owner, this@InteractionDetailFragment).run(this)
        }
    }

    /**
     * The takeover is done: open the next card, step aside, or stay, as
     * [NotifRules.afterCard] decides. The next card is looked up off the
     * main thread.
     */
    internal fun finishTakeover() {
        val store = app.interactions
        // The nav controller and activity are read before the coroutine, while the fragment is
        // still attached. With no activity, nothing happens.
        val nav = findNavController()
        val host = activity ?: return
        viewLifecycleOwner.lifecycleScope.launch {
            val next = withContext(Dispatchers.IO) { EarliestTakeoverCandidate(store, this@InteractionDetailFragment)() }
            when (val after = NotifRules.afterCard(arrival, next)) {
                is NotifRules.AfterCard.OpenNext ->
                    // Pop this card so the takeover stays one screen deep.
                    nav.navigate(R.id.interactionDetail,
                        Bundle().apply {
                            putLong("interactionId", after.id)
                            putBoolean("arrival", true)
                            putBoolean("automatic", true)
                        },
                        NavOptions.Builder()
                            .setPopUpTo(R.id.interactionDetail, true).build())
                NotifRules.AfterCard.StepAside -> {
                    nav.popBackStack()
                    // true moves the task back even when this activity is not its root.
                    host.moveTaskToBack(true)
                }
                NotifRules.AfterCard.Stay -> Unit
            }
        }
    }

    override fun onDestroyView() {
        // Dropped with the view, so a new view does not inherit a lock from a request it will
        // never see.
        localAnswerInFlight = false
        closeAfterSend?.cancel()
        closeAfterSend = null
        // Dispose before the views unwind with the fragment.
        cards.values.forEach { runCatching { it.release() } }
        cards.clear()
        cardInFlight.clear()
        crashed.clear()
        stackView = null
        super.onDestroyView()
        // Cleared after super. Coroutines that check binding afterwards stop instead of touching
        // dead views.
        binding = null
        // shownKey is cleared so the next view's first render rebuilds everything.
        shownKey = null
    }

    private companion object {
        /** How long to leave a finished card on screen before closing the detail. */
        @Deprecated("Do not use")
        const val NATIVE_CLOSE_DELAY_MS = 1500L
    }
}
