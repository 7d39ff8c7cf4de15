package cc.sylatro.app.ui.common

import android.graphics.Rect
import android.os.Build
import android.text.SpannableStringBuilder
import android.text.method.TransformationMethod
import android.view.View
import android.widget.TextView

/** Keeps secrets (agent keys, callback secrets) off screenshots, screen shares and over-the-shoulder looks. */
object SecretViews {

    /**
     * Shows [view]'s text with the secret [secret] returns masked wherever it appears (its first
     * four characters stay, to tell keys apart). A tap shows or hides it. The text itself, and so
     * any copy of it, is unchanged.
     */
    fun hideSecret(view: TextView, secret: () -> String?) {
        markSensitive(view)
        val mask = Mask(secret)
        view.transformationMethod = mask
        view.setOnClickListener {
            view.transformationMethod = if (view.transformationMethod === mask) null else mask
        }
    }

    /** Marks [view] as sensitive, so Android hides it from screen sharing and recordings. */
    fun markSensitive(view: View) {
        if (Build.VERSION.SDK_INT >= 35) view.contentSensitivity = View.CONTENT_SENSITIVITY_SENSITIVE
        view.importantForAutofill = View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS
    }

    private class Mask(private val secret: () -> String?) : TransformationMethod {
        override fun getTransformation(source: CharSequence?, view: View?): CharSequence? {
            val s = secret()?.takeIf { it.length > 4 } ?: return source
            val text = source?.toString() ?: return source
            // Replaced back to front in a copy that keeps the text's spans.
            val out = SpannableStringBuilder(source)
            val bullets = "\u2022".repeat(minOf(12, s.length - 4))
            generateSequence(text.lastIndexOf(s).takeIf { it >= 0 }) { i ->
                if (i == 0) null else text.lastIndexOf(s, i - 1).takeIf { it >= 0 }
            }.forEach { i -> out.replace(i + 4, i + s.length, bullets) }
            return out
        }

        override fun onFocusChanged(
            view: View?, sourceText: CharSequence?, focused: Boolean, direction: Int, previouslyFocusedRect: Rect?,
        ) = Unit
    }
}
