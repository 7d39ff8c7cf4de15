package cc.sylatro.app.ui.interactions

import android.content.Context
import android.view.MotionEvent
import android.view.VelocityTracker
import android.view.View
import android.view.ViewConfiguration
import android.view.animation.DecelerateInterpolator
import android.widget.FrameLayout
import cc.sylatro.app.ui.common.dp
import kotlin.math.abs

/**
 * A swipeable card-deck pager. The current card sits on top with the next one
 * peeking below it; cards fly off to the side as the deck advances.
 */
class CardStackView(context: Context) : FrameLayout(context) {
  /** Responds when the active card changes. */
  var onMoved: (position: Int) -> Unit = {}

  /** Reports whether a swipe on the card at the given position answers it. */
  var answersBySwipe: (position: Int) -> Boolean = { false }

  /** Receives the card position and direction selected through a swipe answer. */
  var onSwipeAnswer: (index: Int, dir: String) -> Unit = { _, _ -> }

  /** Current active card position. */
  var position = 0
    private set

  /** Number of cards in the stack. */
  val size: Int get() = ids.size

  private var ids: List<Long> = emptyList()
  private val slots = LinkedHashMap<Long, FrameLayout>()
  // Dragging state and physics constants.
  private var downX = 0f; private var downY = 0f
  private var dragging = false
  private var animating = false
  private var velocity: VelocityTracker? = null
  private val slop = ViewConfiguration.get(context).scaledTouchSlop
  private val flingVelocity = dp(context, 700).toFloat()

  init {
    // Let rotated and peeking cards draw outside the view bounds
    clipChildren = false; clipToPadding = false
  }

  /** A stable host per card id, created hidden on first use. */
  fun slot(id: Long): FrameLayout = slots.getOrPut(id) { FrameLayout(context).also {
    it.visibility = INVISIBLE
    addView(it, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
  } }

  fun hasSlot(id: Long): Boolean = id in slots

  /**
   * Syncs stack contents and keeps the same card in focus.
   * Returns the ids whose slots were removed.
   */
  fun setIds(newIds: List<Long>, focus: Long? = null): List<Long> {
    val current = focus ?: ids.getOrNull(position)
    ids = newIds
    // Bottom padding leaves room for the peeking card, and only when a second card exists.
    val visibleDeckReserve = if (newIds.size > 1) dp(context, 16) else 0
    setPadding(0, 0, 0, visibleDeckReserve)
    val removed = slots.keys.filterNot(newIds::contains)
    removed.forEach { id -> slots.remove(id)?.let(::removeView) }
    // Keeps the focused id in front if it survives. Otherwise the old index is kept, clamped to
    // the new range, and an empty list gives 0.
    position = (current?.let(newIds::indexOf)?.takeIf { it >= 0 } ?: position)
      .coerceIn(0, (newIds.size - 1).coerceAtLeast(0))
    layoutCards()
    return removed
  }

  val currentId get() = ids.getOrNull(position)
  fun idAt(pos: Int) = ids.getOrNull(pos)

  /** Moves to a card without changing membership. */
  fun go(to: Int) {
    // Ignored while a fly-out or fly-in is running.
    if (to !in ids.indices || to == position || animating) return
    if (to > position) flyOut(slotAt(position), -1, to) else flyIn(to)
  }

  private fun slotAt(pos: Int) = ids.getOrNull(pos)?.let(slots::get)

  /** Positions the front, peeking and hidden card slots. */
  private fun layoutCards() {
    if (animating) return
    // Kept at least 1, so the layout stays positive before the view is measured.
    val stackHeight = (height - paddingBottom).coerceAtLeast(1).toFloat()
    ids.forEachIndexed { i, id ->
      val slot = slots[id] ?: return@forEachIndexed
      slot.animate().cancel()
      slot.rotation = 0f; slot.translationX = 0f
      slot.alpha = 1f
      when (i) {
        position -> {
          slot.visibility = VISIBLE; slot.scaleX = 1f; slot.scaleY = 1f
          // The front sits above the peek (3dp over 1dp); a card pulled back in uses 5dp to cover
          // both.
          slot.translationY = 0f; slot.translationZ = dp(context, 3).toFloat()
          slot.importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_AUTO
        }
        position + 1 -> {
          slot.visibility = VISIBLE; slot.scaleX = PEEK_SCALE; slot.scaleY = PEEK_SCALE
          // Scaling about the centre shrinks each edge by stackHeight * 0.03. For a height of
          // 1000, that is 30px, so the shift lines the peek's bottom up with the front card's,
          // then drops it a further peekDrop.
          slot.translationY = stackHeight * (1f - (PEEK_SCALE)) / 2 + peekDrop
          slot.translationZ = dp(context, 1).toFloat()
          slot.importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS
        }
        else -> {
          slot.visibility = INVISIBLE
          slot.importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS
        }
      }
    }
  }

  private val peekDrop = dp(context, 14).toFloat()

  override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
    super.onSizeChanged(w, h, oldw, oldh)
    if (!animating) layoutCards()
  }

  private val swipeable get() = ids.size > 1

  // --- Gesture handling ---

  override fun onInterceptTouchEvent(e: MotionEvent): Boolean {
    if (!swipeable) return false
    return when (e.actionMasked) {
      MotionEvent.ACTION_DOWN -> {
        downX = e.x; downY = e.y; dragging = false
        velocity?.recycle(); velocity = VelocityTracker.obtain().also { it.addMovement(e) }
        false
      }
      MotionEvent.ACTION_MOVE -> {
        if (animating) return false
        velocity?.addMovement(e)
        val dx = e.x - downX; val dy = e.y - downY
        // Intercept only if the horizontal distance is great enough to dominate the vertical.
        if (abs(dx) > slop * 1.5f && abs(dx) > abs(dy) * 1.5f) {
          // Rebases the origin where the intercept fires, so the card tracks from zero instead of
          // jumping by the slop distance.
          dragging = true; downX = e.x; downY = e.y
          parent?.requestDisallowInterceptTouchEvent(true); true
        } else false
      }
      else -> false
    }
  }

  override fun onTouchEvent(e: MotionEvent): Boolean {
    // Claims ACTION_DOWN so the rest of the gesture is still delivered here when no child consumes
    // it.
    if (!dragging && e.actionMasked == MotionEvent.ACTION_MOVE && onInterceptTouchEvent(e)) return true
    if (!dragging) return swipeable && e.actionMasked == MotionEvent.ACTION_DOWN
    velocity?.addMovement(e)
    val dx = e.x - downX
    val w = width.coerceAtLeast(1).toFloat()
    val answers = answersBySwipe(position)
    when (e.actionMasked) {
      MotionEvent.ACTION_MOVE -> { drag(dx, w, answers); return true }
      MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
        // Velocity is in pixels per second, matching flingVelocity.
        velocity?.computeCurrentVelocity(1000)
        val vx = velocity?.xVelocity ?: 0f
        velocity?.recycle(); velocity = null; dragging = false
        // Commits past a third of the width, or on a fling faster than flingVelocity moving the
        // same way as the drag. With a width of 900px, a 301px drag commits.
        val commit = abs(dx) > w / 3 || (abs(vx) > flingVelocity && vx * dx > 0)
        // A leftward drag (negative dx) advances the deck; when swipes answer, that same leftward
        // drag is reported as "left".
        val toRight = dx < 0
        if (e.actionMasked == MotionEvent.ACTION_UP && commit) {
          if (answers) {
            answerSwipe(if (toRight) "left" else "right")
          } else if (toRight && position < ids.size - 1) flyOut(slotAt(position), -1, position + 1)
          else if (!toRight && position > 0) flyIn(position - 1, fromDrag = true)
          else settle()
        } else settle()
        return true
      }
    }
    return true
  }

  /** Shifts the active card, or previews the card on this side. */
  private fun drag(dx: Float, w: Float, byAnswer: Boolean) {
    val card = slotAt(position) ?: return
    when {
      // When swiping answers, both directions move the card.
      byAnswer -> {
        card.translationX = dx; card.rotation = (dx / w) * TILT
      }
      // Drag the top card left toward the next one.
      dx < 0 && position < ids.size - 1 -> {
        card.translationX = dx; card.rotation = (dx / w) * TILT
      }
      // Pull the previous card back in from the left
      dx > 0 && position > 0 -> {
        val prev = slotAt(position - 1) ?: return
        prev.visibility = VISIBLE; prev.scaleX = 1f; prev.scaleY = 1f; prev.translationY = 0f
        prev.translationZ = dp(context, 5).toFloat()
        // The preview starts 1.1 widths off to the left and follows the finger. Its tilt runs from
        // -TILT toward 0 as dx nears the full width.
        prev.translationX = -w * 1.1f + dx
        prev.rotation = TILT * ((-w + dx) / w)
      }
      // At either end of the deck, damp the drag
      else -> {
        // Dragging 100px at either end moves the card only 25px.
        card.translationX = dx * 0.25f
        card.rotation = 0f
      }
    }
  }

  private fun settle() {
    val w = width.toFloat()
    slotAt(position)?.animate()?.translationX(0f)?.rotation(0f)
      ?.setDuration(SHORT)?.start()
    // A dragged-in previous card slides back out, then layoutCards hides it again.
    slotAt(position - 1)?.takeIf { it.visibility == VISIBLE }?.animate()
      ?.translationX(-w * 1.1f)?.rotation(-TILT)
      ?.setDuration(SHORT)?.withEndAction { layoutCards() }?.start()
  }

  private fun answerSwipe(side: String) {
    val idx = position
    if (idx < ids.size - 1) {
      // The answer is reported only after the card has left and the deck has advanced.
      flyOut(slotAt(idx), if (side == "left") -1 else 1, idx + 1) { onSwipeAnswer(idx, side) }
    } else {
      // On the last card there is nothing to advance to, so the answer is reported at once and the
      // card springs back.
      onSwipeAnswer(idx, side)
      settle()
    }
  }

  /**
   * Flies the top card off towards [dir] and moves to [to]; `then` runs once the
   * animation has finished.
   */
  private fun flyOut(top: View?, dir: Int, to: Int, then: () -> Unit = {}) {
    // With no slot to animate, the move and both callbacks happen at once.
    if (top == null) { position = to; layoutCards(); onMoved(to); then(); return }
    animating = true
    val w = width.toFloat()
    // New card starts from the peek transform toward front.
    slotAt(to)?.let { promoted ->
      promoted.visibility = VISIBLE
      promoted.animate().scaleX(1f).scaleY(1f).translationY(0f)
        .setDuration(MEDIUM).start()
    }
    // Travelling 1.3 widths keeps the tilted card fully off screen before it is reset.
    top.animate().translationX(dir * w * 1.3f).rotation(dir * TILT * 1.5f)
      .setDuration(MEDIUM).setInterpolator(DecelerateInterpolator())
      .withEndAction {
        // Must be cleared before layoutCards, which returns early while animating.
        animating = false
        position = to
        layoutCards() // resets the released card to hidden
        onMoved(to)
        then()
      }.start()
  }

  private fun flyIn(to: Int, fromDrag: Boolean = false) {
    val top = slotAt(to) ?: return
    animating = true
    val w = width.toFloat()
    // Revealed card: drag-preview is already there; programmatic path snaps off-screen
    if (!fromDrag || top.visibility != VISIBLE) {
      top.visibility = VISIBLE; top.scaleX = 1f; top.scaleY = 1f
      top.translationY = 0f; top.translationX = -w * 1.1f; top.rotation = -TILT
    }
    top.translationZ = dp(context, 5).toFloat()
    top.animate().translationX(0f).rotation(0f)
      .setDuration(MEDIUM).setInterpolator(DecelerateInterpolator())
      .withEndAction {
        animating = false
        position = to; layoutCards(); onMoved(to)
      }.start()
  }

  private companion object {
    const val SHORT = 180L
    const val MEDIUM = 260L
    const val TILT = 8f
    const val PEEK_SCALE = 0.94f
  }
}
