package cc.sylatro.app.ui

import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.HorizontalScrollView
import androidx.core.view.isVisible
import com.google.android.material.chip.Chip
import com.google.android.material.chip.ChipGroup

/**
 * Suggests common email domains under an address field: chips that complete what follows the
 * '@'. They show while the domain is still being typed and match what is typed so far.
 */
object EmailSuffixChips {

    private val DOMAINS = listOf("gmail.com", "outlook.com", "icloud.com", "yahoo.com", "hotmail.com", "proton.me")

    /** Adds the chips to [root] (a ViewGroup, below its content) for [input]. */
    fun attach(root: View, input: EditText) {
        val parent = root as? ViewGroup ?: return
        val ctx = root.context
        val group = ChipGroup(ctx).apply { isSingleLine = true }
        val strip = HorizontalScrollView(ctx).apply {
            isHorizontalScrollBarEnabled = false
            addView(group)
        }
        parent.addView(strip, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))

        fun update() {
            val text = input.text?.toString().orEmpty()
            val local = text.substringBefore('@')
            val typed = if ('@' in text) text.substringAfter('@').lowercase() else ""
            val matches = DOMAINS.filter { it.startsWith(typed) && it != typed }
            group.removeAllViews()
            for (domain in matches) group.addView(Chip(ctx).apply {
                this.text = "@$domain"
                setOnClickListener {
                    input.setText("$local@$domain")
                    input.setSelection(input.text?.length ?: 0)
                }
            })
            strip.isVisible = local.isNotEmpty() && matches.isNotEmpty()
        }

        input.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit
            override fun afterTextChanged(s: Editable?) = update()
        })
        update()
    }
}
