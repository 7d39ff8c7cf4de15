package cc.sylatro.app.ui.home

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View
import android.view.animation.AccelerateDecelerateInterpolator
import cc.sylatro.app.ui.common.dp

/**
 * The connection-status dot, coloured via [set] and paired with a text label
 * by the caller. When pulsing, a soft ring expands behind the dot and fades
 * out; the steady state draws only the dot. The animator runs only while
 * attached, and detach cancels it. The view is hidden from accessibility,
 * since the adjacent text narrates the status.
 */
class BeaconDotView @JvmOverloads constructor(
    ctx: Context, attrs: AttributeSet? = null,
) : View(ctx, attrs) {

    private val dot = Paint(Paint.ANTI_ALIAS_FLAG)
    private val ring = Paint(Paint.ANTI_ALIAS_FLAG)
    private val radius = dp(ctx, 6).toFloat()
    private val ringMax = dp(ctx, 7).toFloat() // ring swells +7dp and fades out
    private var progress = 0f                  // 0..1 over one cycle
    private var animator: ValueAnimator? = null
    private var pulsing = false

    init {
        // The dot is decorative; the text beside it carries the state.
        importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO
    }

    /** Push the status state: paint it, and pulse/stop to match. */
    fun set(color: Int, pulse: Boolean) {
        dot.color = color
        ring.color = color // ring template; alpha decays toward progress 1
        // Only a change of pulse state starts or stops the animator; repeated calls with the same
        // flag keep the current cycle running.
        if (pulse != pulsing) {
            pulsing = pulse
            if (pulse) start() else stop()
        }
        invalidate()
    }

    private fun start() {
        // Cancel any running animator first, so two never run at once and progress restarts from
        // 0.
        stop()
        // Respect the OS animator setting: with animations off the dot stays
        // static but still shows its colour.
        if (!ValueAnimator.areAnimatorsEnabled() || !isAttachedToWindow) return
        animator = ValueAnimator.ofFloat(0f, 1f).apply {
            duration = 1600L
            repeatCount = ValueAnimator.INFINITE
            interpolator = AccelerateDecelerateInterpolator()
            addUpdateListener {
                progress = it.animatedValue as Float
                invalidate()
            }
            start()
        }
    }

    private fun stop() {
        animator?.cancel()
        animator = null
        progress = 0f
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        if (pulsing) start()
    }

    override fun onDetachedFromWindow() {
        // Cancel the infinite animator on detach; pulsing is kept, so reattaching resumes the
        // pulse.
        stop()
        super.onDetachedFromWindow()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // Sized for the ring at full swell: (6dp + 7dp) × 2 = 26dp, the same whether pulsing or
        // not.
        val size = ((radius + ringMax) * 2).toInt() // same box for both states: no layout jitter
        setMeasuredDimension(resolveSize(size, widthMeasureSpec), resolveSize(size, heightMeasureSpec))
    }

    override fun onDraw(c: Canvas) {
        val cx = width / 2f
        val cy = height / 2f
        // A stale progress alone never draws the ring; a live animator is required too.
        if (animator != null && progress > 0f) {
            // Ring: expands outward and fades to 0 over the cycle.
            ring.alpha = ((1f - progress) * 0.7f * 255).toInt()
            c.drawCircle(cx, cy, radius + ringMax * progress, ring)
        }
        c.drawCircle(cx, cy, radius, dot)
    }
}
