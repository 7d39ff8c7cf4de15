/*
 * Builds a scrolling catalogue of app features from WhatCanData.all, first the abilities and then
 * the mechanics, with each part led by a section title and intro. onViewCreated flattens the data
 * into one mixed list of Section rows, String group labels and Feature cards. The private Adapter
 * then picks a view type for each row from its runtime class. It binds each card's options,
 * picture, stage colours, share action and accessibility text. The view binding lives only from
 * onCreateView to onDestroyView, and everything here that reads b must run inside that window.
 */
package cc.sylatro.app.ui.more

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.Spanned
import android.text.SpannableStringBuilder
import android.text.style.BulletSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.isVisible
import androidx.core.view.updatePadding
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.RecyclerView
import cc.sylatro.app.R
import cc.sylatro.app.api.ApiDocs
import cc.sylatro.app.databinding.FragmentWhatCanBinding
import cc.sylatro.app.databinding.WhatcanCardBinding
import cc.sylatro.app.databinding.WhatcanHeaderBinding
import cc.sylatro.app.databinding.WhatcanSectionBinding
import cc.sylatro.app.ui.common.themeColor
import cc.sylatro.app.ui.more.WhatCanData.Feature
import cc.sylatro.app.ui.more.WhatCanData.Kind
import cc.sylatro.app.ui.more.WhatCanData.Stage
import com.google.android.material.R as MaterialR

/**
 * Lists what the app can do: a section of abilities and a section of mechanics, each split into
 * stage groups, with one card per feature.
 */
class WhatCanFragment : Fragment() {

    private var binding: FragmentWhatCanBinding? = null
    /**
     * Non-null shortcut to the binding; it throws if used before onCreateView or after
     * onDestroyView has cleared the field.
     */
    private val b get() = binding!!

    /** A section title with its intro text. */
    private data class Section(val title: String, val intro: String)

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View {
        binding = FragmentWhatCanBinding.inflate(inflater, container, false)
        return b.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Avoid edge-to-edge under the status bar; keep the last card above the nav bar.
        ViewCompat.setOnApplyWindowInsetsListener(b.root) { v, insets ->
            val bars = insets.getInsets(WindowInsetsCompat.Type.statusBars())
            // Only the top inset is applied to the root, so content starts below the status bar.
            // The insets are passed on unchanged so the list's own listener still sees the
            // navigation bar.
            v.updatePadding(top = bars.top)
            insets
        }
        ViewCompat.setOnApplyWindowInsetsListener(b.list) { v, insets ->
            val navBars = insets.getInsets(WindowInsetsCompat.Type.navigationBars())
            val gap = v.context.resources.getDimensionPixelSize(R.dimen.whatcan_gap)
            // Bottom padding is the navigation bar height plus the whatcan_gap dimension, so the
            // last card can scroll clear of the bar. With a 48px bar and a 16px gap, for example,
            // the padding is 64px.
            v.updatePadding(bottom = navBars.bottom + gap)
            insets
        }

        b.toolbar.setNavigationOnClickListener { findNavController().navigateUp() }

        val abilities = WhatCanData.all.filter { it.kind == Kind.ABILITY }
        // The subtitle counts abilities at Stage.NOW against all abilities, and mechanics are
        // ignored. For example, 3 NOW abilities out of 8 gives the arguments 3 and 8.
        b.toolbar.subtitle = getString(
            R.string.whatcan_subtitle,
            abilities.count { it.stage == Stage.NOW },
            abilities.size,
        )

        // Holds three row types side by side: Section, String (a group label) and Feature.
        // Adapter.getItemViewType tells them apart only by class, so nothing else may be added
        // here.
        val rows = mutableListOf<Any>()
        for ((kind, titleRes, introRes) in listOf(
            Triple(Kind.ABILITY, R.string.whatcan_section_abilities, R.string.whatcan_section_abilities_intro),
            Triple(Kind.MECHANIC, R.string.whatcan_section_mechanics, R.string.whatcan_section_mechanics_intro),
        )) {
            rows += Section(getString(titleRes), getString(introRes))
            // Reset for each section so the first feature of mechanics always gets a label, even
            // when abilities ended in the same group.
            var lastGroup: String? = null
            WhatCanData.all.filter { it.kind == kind }.forEach { f ->
                val group = groupOf(f.stage)
                // A label is added whenever the group changes from the previous feature's.
                // Features of one group share a single label only if they are adjacent in
                // WhatCanData.all. Because LATER and IDEA map to the same label, a LATER feature
                // followed by an IDEA one stays under one heading.
                if (group != lastGroup) {
                    rows += group
                    lastGroup = group
                }
                rows += f
            }
        }
        b.list.adapter = Adapter(rows)
    }

    // Label of the group a stage belongs to.
    private fun groupOf(stage: Stage): String =
        getString(
            when (stage) {
                // NOW, P2, and LATER or IDEA each have their own label; every other stage falls
                // into the planned group.
                Stage.NOW -> R.string.whatcan_group_now
                Stage.P2 -> R.string.whatcan_group_next
                Stage.LATER, Stage.IDEA -> R.string.whatcan_group_ideas
                else -> R.string.whatcan_group_planned
            }
        )

    override fun onDestroyView() {
        super.onDestroyView()
        // Drops the binding so the fragment does not keep the destroyed view hierarchy alive while
        // it sits on the back stack.
        binding = null
    }

    /** One adapter: section-intro rows, stage-group labels, then feature cards. */
    private class Adapter(val rows: List<Any>) :
        RecyclerView.Adapter<RecyclerView.ViewHolder>() {

        /**
         * H shows the stage-group label strings, S shows Section title and intro, and C shows one
         * Feature card.
         */
        class H(val b: WhatcanHeaderBinding) : RecyclerView.ViewHolder(b.root)
        class S(val b: WhatcanSectionBinding) : RecyclerView.ViewHolder(b.root)
        class C(val b: WhatcanCardBinding) : RecyclerView.ViewHolder(b.root)

        override fun getItemCount() = rows.size
        /**
         * A String row maps to VIEW_SECTION and so to the H holder, while a Section maps to
         * VIEW_TITLE and the S holder. Any other row is treated as a card and cast to Feature in
         * onBindViewHolder.
         */
        override fun getItemViewType(position: Int) = when (rows[position]) {
            is String -> VIEW_SECTION
            is Section -> VIEW_TITLE
            else -> VIEW_CARD
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            val inflater = LayoutInflater.from(parent.context)
            return when (viewType) {
                VIEW_SECTION -> H(WhatcanHeaderBinding.inflate(inflater, parent, false))
                VIEW_TITLE -> S(WhatcanSectionBinding.inflate(inflater, parent, false))
                else -> C(WhatcanCardBinding.inflate(inflater, parent, false))
            }
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val row = rows[position]
            // The holder class follows from getItemViewType for the same position, so each cast
            // below matches the row at that position.
            if (holder is H) {
                holder.b.root.text = row as String
                return
            }
            if (holder is S) {
                val section = row as Section
                holder.b.title.text = section.title
                holder.b.intro.text = section.intro
                return
            }
            val f = row as Feature
            val ctx = (holder as C).b.root.context

            holder.b.title.text = f.title
            holder.b.what.text = f.what
            // Configurable options for this feature; the panel is hidden when there are none.
            val options = WhatCanData.options[f.title] ?: emptyList()
            holder.b.optionsPanel.isVisible = options.isNotEmpty()
            // The text is set even when the list is empty, so a recycled card never keeps the
            // previous feature's bullets.
            holder.b.options.text = options.bullets(
                bulletColor = themeColor(ctx, MaterialR.attr.colorPrimary),
                density = ctx.resources.displayMetrics.density,
            )
            // The picture shows only when a matching drawable exists.
            val pictureRes = pictureOf(ctx, f.title)
            // getIdentifier returns 0 when no drawable with that name exists, so a card without
            // artwork collapses its picture view.
            holder.b.picture.isVisible = pictureRes != 0
            if (pictureRes != 0) holder.b.picture.setImageResource(pictureRes)

            holder.b.useCase.text = f.useCase

            holder.b.stage.text = f.stage.label
            // The text is always filled in, but the view is visible only for MECHANIC features
            // with a non-empty ref.
            holder.b.ref.text = ctx.getString(R.string.whatcan_ref, f.ref)
            // The reference shows only on mechanics that have one.
            holder.b.ref.isVisible = f.ref.isNotEmpty() && f.kind == Kind.MECHANIC

            // Status chip colours from the theme palette.
            val (container, onContainer) = when (f.stage) {
                Stage.NOW -> R.attr.colorSuccessContainer to R.attr.colorOnSuccessContainer
                Stage.P2 -> MaterialR.attr.colorPrimaryContainer to MaterialR.attr.colorOnPrimaryContainer
                Stage.IDEA -> MaterialR.attr.colorSecondaryContainer to MaterialR.attr.colorOnSecondaryContainer
                else -> MaterialR.attr.colorSurfaceContainerHighest to MaterialR.attr.colorOnSurfaceVariant
            }
            // mutate() gives this chip its own drawable state, so tinting it does not recolour
            // other chips that share the same background resource.
            holder.b.stage.background.mutate().setTint(themeColor(ctx, container))
            holder.b.stage.setTextColor(themeColor(ctx, onContainer))

            // Share the feature as plain text with a link to its docs.
            holder.b.share.contentDescription = ctx.getString(R.string.whatcan_share, f.title)
            // The listener is replaced on every bind, so after recycling it always captures the
            // feature now shown.
            holder.b.share.setOnClickListener {
                val shareIntent = Intent(Intent.ACTION_SEND).apply {
                    type = "text/plain"
                    putExtra(Intent.EXTRA_SUBJECT, "Sylatro: ${f.title}")
                    putExtra(Intent.EXTRA_TEXT, ctx.getString(R.string.whatcan_share_text, f.title, ApiDocs.link(f.title)))
                }
                // The chooser lets the user pick a target app each time. It is started from the
                // card's own context, which belongs to the hosting activity.
                ctx.startActivity(
                    Intent.createChooser(shareIntent, ctx.getString(R.string.whatcan_share_title, f.title))
                )
            }

            // One announcement per card: title, stage, then the content.
            holder.b.root.contentDescription = buildString {
                append(f.title).append(". ").append(f.stage.label).append(". ")
                append(f.what)
                if (options.isNotEmpty()) append(" Options: ").append(options.joinToString("; ")).append('.')
                append(" For example: ").append(f.useCase)
            }
        }

        private companion object {
            /**
             * Only distinctness matters here; the numbers are just keys shared by getItemViewType
             * and onCreateViewHolder.
             */
            const val VIEW_SECTION = 0
            const val VIEW_TITLE = 2
            const val VIEW_CARD = 1

            /** Puts each item on its own line, marked with a bullet in the given colour. */
            fun List<String>.bullets(bulletColor: Int, density: Float): CharSequence {
                // Each item gets its own BulletSpan: the gap is 10dp and the radius 2.5dp, so at
                // density 2 they are 20px and 5px. For ["A", "B"] the text is "A\nB", with spans
                // over 0–2 and 2–3. No newline follows the last item, so no trailing blank line
                // appears. An empty list returns empty text.
                val text = SpannableStringBuilder()
                forEachIndexed { index, line ->
                    val start = text.length
                    text.append(line)
                    if (index < lastIndex) text.append('\n')
                    text.setSpan(
                        BulletSpan((10 * density).toInt(), bulletColor, (2.5f * density).toInt()),
                        start, text.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE,
                    )
                }
                return text
            }

            /**
             * Resolves the drawable `whatcan_<slug>` for a card title, the slug being the lowercased
             * title with every run of other characters turned into `_`. 0 means no such drawable.
             */
            fun pictureOf(ctx: Context, title: String): Int {
                // For example, "Hello, World!" is lowercased and every run of non a-z0-9
                // characters becomes "_", giving "hello_world_". Trimming the underscores leaves
                // "hello_world", which resolves to whatcan_hello_world. Non-ASCII letters are
                // replaced as well.
                val slug = title.lowercase()
                    .replace(Regex("[^a-z0-9]+"), "_").trim('_')
                return ctx.resources.getIdentifier("whatcan_$slug", "drawable", ctx.packageName)
            }
        }
    }
}
