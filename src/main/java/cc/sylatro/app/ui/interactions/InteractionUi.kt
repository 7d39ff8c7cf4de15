package cc.sylatro.app.ui.interactions

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.text.Editable
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.TextWatcher
import android.text.style.StyleSpan
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.annotation.DrawableRes
import androidx.core.content.ContextCompat
import androidx.core.view.isVisible
import cc.sylatro.app.R
import cc.sylatro.app.databinding.InteractionsControlChoiceBinding
import cc.sylatro.app.databinding.InteractionsControlLinkBinding
import cc.sylatro.app.databinding.InteractionsControlTextBinding
import cc.sylatro.app.interact.Control
import cc.sylatro.app.interact.IKind
import cc.sylatro.app.interact.IStatus
import cc.sylatro.app.interact.Interaction
import cc.sylatro.app.interact.InteractionRules
import cc.sylatro.app.ui.common.Fmt
import cc.sylatro.app.ui.common.dp
import cc.sylatro.app.ui.common.themeColor
import com.google.android.material.button.MaterialButton
import com.google.android.material.chip.Chip
import com.google.android.material.snackbar.Snackbar
import org.json.JSONObject

// Presentation helpers for interactions. No IO, no Repository.
object InteractionUi {

  fun isQuestion(i: Interaction) = i.kind == IKind.QUESTION || i.kind == IKind.HTML

  /**
   * An expired question still counts as waiting, so it stays expanded by default and its dot keeps
   * the waiting colour.
   */
  fun waiting(i: Interaction) = i.status.open || (isQuestion(i) && i.status == IStatus.EXPIRED)

  // Every field that changes how an interaction is drawn.
  fun contentKey(i: Interaction): List<Any?> =
    listOf(i.status, i.seenAt, i.answeredAt, i.closedAt,
           i.title, i.text, i.image, i.agent, i.answer?.toString(),
           i.stack, i.stackIndex, i.stackSize, i.stackAnswered)

  // A stack of one is drawn as a single interaction.
  fun isStack(i: Interaction) = i.stack != null && i.stackSize > 1

  /**
   * The stack check comes first, so a stack's icon never reflects its own kind.
   */
  @DrawableRes fun kindIcon(i: Interaction): Int = when {
      isStack(i) -> R.drawable.interactions_ic_kind_stack
      i.kind == IKind.HTML -> R.drawable.interactions_ic_kind_card
      i.kind == IKind.QUESTION -> R.drawable.interactions_ic_kind_question
      i.kind == IKind.TEXT -> R.drawable.interactions_ic_kind_text
      else -> R.drawable.interactions_ic_kind_notice
  }

  fun kindLabel(ctx: Context, i: Interaction) = ctx.getString(
      when {
          // Stacks are checked first, for the same reason as in kindIcon.
          isStack(i) -> R.string.interactions_kind_stack
          i.kind == IKind.HTML -> R.string.interactions_kind_card
          i.kind == IKind.QUESTION -> R.string.interactions_kind_question
          i.kind == IKind.TEXT -> R.string.interactions_kind_text
          else -> R.string.interactions_kind_notice
      }
    )

  // The collapsed row's first line. Text first: it is the real content.
  fun preview(ctx: Context, i: Interaction): String? {
      // This takes the first non-blank line, trimmed, and is null when every line is blank.
      val text = i.text?.lineSequence()?.map { it.trim() }?.firstOrNull { it.isNotEmpty() }
      return when {
          // A stack has no single text and no single kind - only progress.
          isStack(i) -> ctx.getString(R.string.interactions_stack_progress,
              i.stackAnswered, i.stackSize)
          text != null -> text
          i.kind == IKind.HTML -> ctx.getString(R.string.interactions_preview_card)
          i.kind == IKind.TEXT -> ctx.getString(R.string.interactions_preview_text)
          // Links are not part of the summary.
          i.kind == IKind.QUESTION -> i.controls
              .filterNot { it is Control.Link }.joinToString(" \u00b7 ") { it.label }
          else -> kindLabel(ctx, i)
      }
  }

  // One dot per screen of the stack; the current one is drawn wider.
  fun buildDots(row: LinearLayout, stack: List<Interaction>, at: Int) {
      // Clearing the row first keeps a rebuild from adding a second set of dots.
      row.removeAllViews()
      val ctx = row.context
      stack.forEachIndexed { idx, it ->
          val dot = View(ctx)
          val d = GradientDrawable()
          d.cornerRadius = ctx.dp(3).toFloat()
          // The current dot wins over every status colour, answered wins over waiting, and
          // everything else is drawn as outline variant.
          val present = idx == at
          d.setColor(
              when {
                  present -> ctx.themeColor(com.google.android.material.R.attr.colorPrimary)
                  it.status == IStatus.ANSWERED -> ctx.themeColor(R.attr.colorSuccess)
                  waiting(it) -> ctx.themeColor(com.google.android.material.R.attr.colorOutline)
                  else -> ctx.themeColor(com.google.android.material.R.attr.colorOutlineVariant)
              }
            )
          dot.background = d
          row.addView(dot, LinearLayout.LayoutParams(
              ctx.dp(if (present) 18 else 6), ctx.dp(6)).apply {
              marginStart = ctx.dp(3); marginEnd = ctx.dp(3)
          })
      }
  }

  /**
   * A null or blank agent falls back to the fixed name.
   */
  fun agentName(i: Interaction) = i.agent?.takeIf { it.isNotBlank() } ?: "Your agent"

  // The kind's headline with just the agent name in bold.
  fun headline(ctx: Context, i: Interaction): CharSequence {
      val agent = agentName(i)
      val full = when {
          isStack(i) -> ctx.getString(R.string.interactions_stack_headline, agent, i.stackSize, i.title)
          else -> ctx.getString(
              when (i.kind) {
                  IKind.HTML -> R.string.interactions_card_headline
                  IKind.TEXT -> R.string.interactions_text_headline
                  IKind.QUESTION -> R.string.interactions_asks
                  IKind.NOTICE -> R.string.interactions_says
              }, agent, i.title
            )
      }
      val out = SpannableStringBuilder(full)
      // Only the first occurrence of the agent name is bolded. If the template does not contain
      // the name, the headline stays plain.
      val at = full.indexOf(agent)
      if (at >= 0) out.setSpan(StyleSpan(Typeface.BOLD), at, at + agent.length,
          Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
      return out
  }

  // The success colour means answered, the waiting primary means do something
  // - through a label and an icon, never colour alone.
  fun statusLabel(ctx: Context, s: IStatus): String = ctx.getString(
      when (s) {
          IStatus.ANSWERED -> R.string.interactions_status_answered
          IStatus.SEEN -> R.string.interactions_status_seen
          IStatus.PENDING -> R.string.interactions_status_waiting
          IStatus.DISMISSED -> R.string.interactions_status_closed
          IStatus.EXPIRED -> R.string.interactions_status_expired
          IStatus.CANCELLED -> R.string.interactions_status_cancelled
      })

  fun styleStatus(v: TextView, s: IStatus, small: Boolean = false) {
      val ctx = v.context
      val (container, on) = when (s) {
          IStatus.ANSWERED -> R.attr.colorSuccessContainer to
              R.attr.colorOnSuccessContainer
          IStatus.PENDING -> com.google.android.material.R.attr.colorPrimaryContainer to
              com.google.android.material.R.attr.colorOnPrimaryContainer
          IStatus.SEEN -> com.google.android.material.R.attr.colorSecondaryContainer to
              com.google.android.material.R.attr.colorOnSecondaryContainer
          else -> com.google.android.material.R.attr.colorSurfaceContainerHigh to
              com.google.android.material.R.attr.colorOnSurfaceVariant
      }
      val bg = GradientDrawable()
      bg.cornerRadius = ctx.dp(if (small) 6 else 8).toFloat()
      bg.setColor(ctx.themeColor(container))
      v.background = bg
      v.setTextColor(ctx.themeColor(on))
      v.text = statusLabel(ctx, s)
      // Second channel, by status alone: ✓ answered, the waiting icon while
      // waiting for you.
      val icon = when (s) {
          IStatus.ANSWERED -> R.drawable.ic_check
          // Both seen and pending are still waiting for the user, so they share the waiting icon.
          IStatus.PENDING, IStatus.SEEN -> R.drawable.interactions_ic_waiting
          else -> null
      }
      // The drawable is mutated so that tinting it does not change other drawables loaded from the
      // same resource.
      val d = icon?.let { ContextCompat.getDrawable(ctx, it)?.mutate() }
      if (d != null) {
          val size = ctx.dp(if (small) 11 else 14)
          d.setTint(ctx.themeColor(on))
          d.setBounds(0, 0, size, size)
      }
      // A null drawable also clears an icon left from an earlier status when the view is reused.
      v.setCompoundDrawablesRelative(d, null, null, null)
      v.compoundDrawablePadding = ctx.dp(if (small) 3 else 4)
  }

  /**
   * Only questions open expanded; notices, text and stacks that are not questions start collapsed.
   */
  fun defaultExpanded(i: Interaction) = isQuestion(i) && waiting(i)

  // The label of the button the answer was given with, else its id, else the
  // button named by the answer's data.
  private fun answeredButton(i: Interaction, card: AnswerText.Result?): String? {
      // The isNull check keeps a JSON null from turning into a button id; a present id is shown by
      // its button's label, or as the raw id when no button matches.
      val id = i.answer?.takeIf { it.has("button") && !it.isNull("button") }
          ?.optString("button")
      if (id != null) return i.controls.firstOrNull { it is Control.Button && it.id == id }?.label ?: id
      return card?.button
  }

  // The row's second line: progress for a stack, the answer for an answered
  // interaction, the text or the choices while waiting, else the status word.
  fun rowSummary(ctx: Context, i: Interaction, expanded: Boolean): CharSequence? {
      if (isStack(i)) {
          val progress = ctx.getString(R.string.interactions_stack_progress,
              i.stackAnswered, i.stackSize)
          return when {
              waiting(i) -> progress
              // An answered stack gets the same check prefix as an answered single interaction.
              i.status == IStatus.ANSWERED -> SpannableStringBuilder("\u2713 ").append(progress)
              else -> {
                  val word = statusLabel(ctx, i.status)
                  SpannableStringBuilder(word).apply {
                      setSpan(StyleSpan(Typeface.BOLD), 0, word.length,
                          Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                      append(" \u00b7 ").append(progress)
                  }
              }
          }
      }
      // All non-blank lines of the text, joined into one.
      val text = i.text?.lineSequence()?.map { it.trim() }
          ?.filter { it.isNotEmpty() }?.joinToString(" ")?.takeIf { it.isNotEmpty() }
      // An answered interaction shows no text or controls here, only what was answered.
      if (i.status == IStatus.ANSWERED) {
          // Expanded, the answer is shown in the body instead.
          if (expanded) return null
          // First form value, else the first line of the answer's data; the
          // pressed button wins over both.
          val answer = i.answer
          // Precedence for the row: the first form value, else the first line of the answer's
          // data, and a pressed button overrides both. With values {"day": "Tue"} and button "ok"
          // labelled "Confirm", the row reads "Confirm".
          val parsed = if (answer != null && answer.has("data")) AnswerText.of(answer.opt("data")) else null
          val values = answer?.optJSONObject("values")
          // Only the first key in the values object's own iteration order is used; an empty values
          // object falls through to the data lines.
          val firstKey = values?.keys()?.asSequence()?.firstOrNull()
          var head: String? = if (values != null && firstKey != null) values.optString(firstKey) else null
          head = head ?: parsed?.lines?.firstOrNull()
          answeredButton(i, parsed)?.let { head = it }
          val word = head?.let { ctx.getString(R.string.interactions_row_you, it) }
              ?: ctx.getString(R.string.interactions_row_answered)
          return SpannableStringBuilder("\u2713 ").append(word)
      }
      // Expired questions reach this branch even though they count as waiting, so they show the
      // status word rather than the pending text or choices.
      if (!waiting(i) || i.status == IStatus.EXPIRED) {
          val word = statusLabel(ctx, i.status)
          return SpannableStringBuilder(word).apply {
              setSpan(StyleSpan(Typeface.BOLD), 0, word.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
              if (!expanded && text != null) append(" \u00b7 ").append(text)
          }
      }
      // Expanded, the body shows the text and controls, so the row has no second line.
      if (expanded) return null
      if (text != null) return text
      // No text: questions fall back to what is being asked (the buttons and
      // options); other kinds have nothing to show.
      if (i.kind != IKind.QUESTION) return null
      val labels = i.controls.flatMap {
          when (it) {
              is Control.Button -> listOf(it.label)
              is Control.Choice -> it.options
              else -> emptyList()
          }
      }
      // Labels are joined with wider spacing than in preview. A question with no buttons or
      // options asks for a reply.
      return if (labels.isNotEmpty()) labels.joinToString("  \u00b7  ")
      else ctx.getString(R.string.interactions_row_reply)
  }

  // What was answered and when, with the button bolded, followed by the
  // answer's data lines and one "label: value" line per form value.
  fun answerSummary(ctx: Context, i: Interaction): CharSequence? {
      if (i.status != IStatus.ANSWERED) return null
      val data = i.answer
      // The time falls back from answered to closed to created, so an answered interaction always
      // has a time to show.
      val time = Fmt.time(i.answeredAt ?: i.closedAt ?: i.createdAt)
      val parsed = if (data != null && data.has("data")) AnswerText.of(data.opt("data")) else null
      val button = answeredButton(i, parsed)
      val head = if (button != null)
          ctx.getString(R.string.interactions_you_answered, button, time)
      else ctx.getString(R.string.interactions_you_answered_plain, time)
      val out = SpannableStringBuilder(head)
      if (button != null) {
          // As in the headline, the bold goes on the first occurrence of the label, and is skipped
          // if the label is not found.
          val at = head.indexOf(button)
          if (at >= 0) out.setSpan(StyleSpan(Typeface.BOLD), at, at + button.length,
              Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
      }
      parsed?.lines?.forEach { out.append("\n").append(it) }
      // Without a values object, the summary ends after the header and the data lines.
      val values = data?.optJSONObject("values") ?: return out
      values.keys().forEach { id ->
          out.append("\n").append(
              i.controls.firstOrNull { it.id == id }?.label ?: id
            ).append(": ").append(values.optString(id))
      }
      return out
  }

  fun buildControls(
      container: LinearLayout, i: Interaction, drafts: Drafts,
      onAnswer: (buttonId: String?, values: Map<String, String>) -> Unit,
      // Lets an already answered interaction be answered again.
      resubmission: Boolean = false,
      // The link is handed to the caller, never acted on here.
      onLink: (Control.Link, View) -> Unit,
  ) {
      container.removeAllViews()
      val ctx = container.context
      val inf = LayoutInflater.from(ctx)
      // Only questions that still take an answer get input controls.
      val live = isQuestion(i) && i.status.acceptsAnswer(resubmission)
          && i.kind == IKind.QUESTION
      if (!live) {
          val links = i.controls.filterIsInstance<Control.Link>()
          for (c in links) {
              val row = InteractionsControlLinkBinding.inflate(inf, container, false)
              row.button.text = c.label
              row.shownAs.text = c.shownAs
              row.button.contentDescription =
                  c.label + ". " + ctx.getString(R.string.interactions_link_hint, c.shownAs)
              row.button.setOnClickListener { onLink(c, it) }
              container.addView(row.root)
          }
          // When it is not live, the container is visible only if it has link rows.
          container.isVisible = links.isNotEmpty()
          return
      }

      // Sending with every field blank only tells the user to answer first.
      val send = { button: View ->
          val values = drafts.values(i)
          if (values.isEmpty())
              Snackbar.make(button, R.string.interactions_need_answer,
                  Snackbar.LENGTH_SHORT).show()
          else onAnswer(null, values)
      }

      for (c in i.controls) when (c) {
          is Control.Text -> {
              val row = InteractionsControlTextBinding.inflate(inf, container, false)
              row.fieldLayout.hint = c.label
              c.placeholder?.let { row.fieldLayout.placeholderText = it }
              // Restore the draft before the watcher is attached.
              row.field.setText(drafts.get(i.id, c.id).orEmpty())
              row.field.addTextChangedListener(object : TextWatcher {
                  override fun beforeTextChanged(s: CharSequence?, a: Int, b: Int, d: Int) {}
                  override fun onTextChanged(s: CharSequence?, a: Int, b: Int, d: Int) {}
                  override fun afterTextChanged(s: Editable?) {
                      drafts.set(i.id, c.id, s?.toString())
                  }
              })
              row.send.contentDescription =
                  ctx.getString(R.string.interactions_send) + ", " + c.label
              row.send.setOnClickListener { send(it) }
              container.addView(row.root)
          }
          is Control.Choice -> {
              val row = InteractionsControlChoiceBinding.inflate(inf, container, false)
              row.label.text = c.label
              val selected = drafts.get(i.id, c.id)
              for (opt in c.options) {
                  val chip = inf.inflate(R.layout.interactions_choice_chip,
                      row.options, false) as Chip
                  // Each chip needs its own id inside the chip group.
                  chip.id = View.generateViewId()
                  chip.text = opt
                  chip.isCheckable = true
                  // A chip is checked when its text equals the draft, so two options with the same
                  // text would both be checked.
                  chip.isChecked = opt == selected
                  // Unchecking clears the draft only if it still holds this option, so an uncheck
                  // that arrives after another chip's check keeps the newer choice.
                  chip.setOnCheckedChangeListener { _, checked ->
                      // Unchecking clears the draft only if it still holds
                      // this option.
                      if (checked) drafts.set(i.id, c.id, opt)
                      else if (drafts.get(i.id, c.id) == opt) drafts.set(i.id, c.id, null)
                  }
                  row.options.addView(chip)
              }
              container.addView(row.root)
          }
          is Control.Link -> Unit // link cards render below
          else -> Unit // buttons are laid out below
      }

      val buttons = i.controls.filterIsInstance<Control.Button>()
      if (buttons.isNotEmpty()) {
          // Up to two buttons share a row; more are stacked.
          val stacked = buttons.size > 2
          val row = LinearLayout(ctx).apply {
              orientation = if (stacked) LinearLayout.VERTICAL else LinearLayout.HORIZONTAL
              layoutParams = LinearLayout.LayoutParams(
                  LinearLayout.LayoutParams.MATCH_PARENT,
                  LinearLayout.LayoutParams.WRAP_CONTENT).apply { topMargin = ctx.dp(8) }
          }
          buttons.forEachIndexed { idx, c ->
              val b = MaterialButton(ctx, null,
                  // "primary" gets the filled style, the others are outlined.
                  if (c.style == "primary") com.google.android.material.R.attr.materialButtonStyle
                  else com.google.android.material.R.attr.materialButtonOutlinedStyle)
              b.text = c.label
              b.minHeight = ctx.dp(48)
              // Unlike the shared send, a button answers even when every field is blank, carrying
              // its own id.
              b.setOnClickListener { onAnswer(c.id, drafts.values(i)) }
              val lp = if (stacked)
                  LinearLayout.LayoutParams(
                      LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
              else
                  LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f).apply {
                      if (idx > 0) marginStart = ctx.dp(8)
                  }
              row.addView(b, lp)
          }
          container.addView(row)
      } else if (i.controls.none { it is Control.Text }) {
          // Fields send from their own per-field button; without fields or
          // buttons a shared send button is added.
          val b = MaterialButton(ctx, null, com.google.android.material.R.attr.materialButtonStyle).apply {
              setText(R.string.interactions_send)
              minHeight = ctx.dp(48)
              setOnClickListener { send(it) }
          }
          container.addView(b, LinearLayout.LayoutParams(
              LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT)
                  .apply { topMargin = ctx.dp(8) })
      }
      // Link cards last, below the answer controls.
      for (c in i.controls.filterIsInstance<Control.Link>()) {
          val row = InteractionsControlLinkBinding.inflate(inf, container, false)
          row.button.text = c.label
          row.shownAs.text = c.shownAs
          row.button.contentDescription =
              c.label + ". " + ctx.getString(R.string.interactions_link_hint, c.shownAs)
          row.button.setOnClickListener { onLink(c, it) }
          container.addView(row.root)
      }
      // The container stays hidden when no control, button or link row was added.
      container.isVisible = container.childCount > 0
  }

  // Opens a link's app by package, else its target if it is a link that can
  // be shown; tel: links open the dialer.
  fun openLink(anchor: View, c: Control.Link) {
      val ctx = anchor.context
      // A package takes priority over the target. If that package has no launch intent, the user
      // is told it is not installed and the target is never tried.
      c.pkg?.let { pkg ->
          val launch = ctx.packageManager.getLaunchIntentForPackage(pkg)
              ?: return Snackbar.make(anchor,
                  ctx.getString(R.string.interactions_not_installed, pkg),
                  Snackbar.LENGTH_LONG).show()
          return start(anchor, launch)
      }
      val target = c.target
      // A target is only opened when linkShownAs accepts it; anything else ends in the no-app
      // message.
      if (target != null && InteractionRules.linkShownAs(target) != null) {
          val uri = Uri.parse(target)
          // The scheme test ignores case, so "TEL:" also opens the dialer.
          start(anchor, if (uri.scheme.equals("tel", true)) Intent(Intent.ACTION_DIAL, uri)
          else Intent(Intent.ACTION_VIEW, uri))
          return
      }
      Snackbar.make(anchor, R.string.interactions_no_app, Snackbar.LENGTH_LONG).show()
  }

  private fun start(anchor: View, intent: Intent) {
      // Both a missing handler and a refused launch show the same message.
      try { anchor.context.startActivity(intent) } catch (_: ActivityNotFoundException) {
          Snackbar.make(anchor, R.string.interactions_no_app, Snackbar.LENGTH_LONG).show()
      } catch (_: SecurityException) {
          Snackbar.make(anchor, R.string.interactions_no_app, Snackbar.LENGTH_LONG).show()
      }
  }
}
