/*
 * Binds spoken lines to chat-bubble rows, with ListAdapter diffing each new list so only changed
 * rows rebind. Every bind picks colors, side and indent from whether the speaker equals the YOU
 * marker.
 */
package cc.sylatro.app.ui.tour

import android.view.Gravity
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.FrameLayout

import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView

import cc.sylatro.app.R
import cc.sylatro.app.databinding.TourRowSaidBinding
import cc.sylatro.app.tour.Said
import cc.sylatro.app.ui.common.Fmt
import cc.sylatro.app.ui.common.themeColor

/** Renders [Said] lines as chat bubbles: your own lines on the end side, others on the start side. */
class TourSaidAdapter : ListAdapter<Said, TourSaidAdapter.Holder>(DIFF) {

  override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder =
      Holder(TourRowSaidBinding.inflate(LayoutInflater.from(parent.context), parent, false))

  override fun onBindViewHolder(h: Holder, position: Int) {
    val s = getItem(position)
    val ctx = h.b.root.context
    // A line counts as yours only when its speaker string equals YOU exactly; its label then shows
    // the localized string instead.
    val you = s.who == YOU
    val who = if (you) ctx.getString(R.string.tour_you) else s.who
    val time = Fmt.time(s.at)

    h.b.who.text = "$who · $time"
    h.b.text.text = s.text

    // Bubble colors: your lines = secondary container; others' = surface container high.
    val bubbleBg = ctx.themeColor(if (you) com.google.android.material.R.attr.colorSecondaryContainer
        else com.google.android.material.R.attr.colorSurfaceContainerHigh)
    val bubbleFg = ctx.themeColor(if (you) com.google.android.material.R.attr.colorOnSecondaryContainer
        else com.google.android.material.R.attr.colorOnSurface)
    h.b.bubble.setCardBackgroundColor(bubbleBg)
    h.b.text.setTextColor(bubbleFg)
    h.b.who.setTextColor(
        ctx.themeColor(if (you) com.google.android.material.R.attr.colorOnSecondaryContainer
            else com.google.android.material.R.attr.colorPrimary))

    // Align: your lines hug the end edge, others' the start; indent the opposite side.
    val lp = h.b.bubble.layoutParams as FrameLayout.LayoutParams
    lp.gravity = if (you) Gravity.END else Gravity.START
    // 48 dp converted to pixels; at density 2.0 that is 96 px.
    val indent = (48 * ctx.resources.displayMetrics.density).toInt()
    // Both margins are set on every bind because a recycled row may still carry the other side's
    // margins.
    lp.marginStart = if (you) indent else 0
    lp.marginEnd = if (you) 0 else indent
    // Assigning the params back triggers a re-layout with the new gravity and margins.
    h.b.bubble.layoutParams = lp

    h.b.bubble.contentDescription = ctx.getString(R.string.tour_cd_said, who, time, s.text)
  }

  class Holder(val b: TourRowSaidBinding) : RecyclerView.ViewHolder(b.root)

  companion object {
    const val YOU = "You"
    val DIFF: DiffUtil.ItemCallback<Said> = object : DiffUtil.ItemCallback<Said>() {
      // Lines with the same time and speaker count as one item, so a change to their text rebinds
      // that row in place rather than inserting a new one.
      override fun areItemsTheSame(a: Said, b: Said) = a.at == b.at && a.who == b.who
      override fun areContentsTheSame(a: Said, b: Said) = a == b
    }
  }
}
