package cc.sylatro.app.ui.common

import android.content.Context
import android.util.TypedValue

import cc.sylatro.app.R
import cc.sylatro.app.core.Agent

/**
 * Shared helpers for the UI.
 */

/** Version for the title bar: versionName up to its first space. */
fun brandVersion(ctx: Context): String = runCatching {
    // A null versionName or any lookup failure gives "".
    ctx.packageManager.getPackageInfo(ctx.packageName, 0).versionName
        ?.substringBefore(' ') ?: ""
}.getOrDefault("")

/** Resolve a Material theme color attribute (e.g. colorError) to a packed int. Called as
 *  `themeColor(ctx, attr)` or `ctx.themeColor(attr)`. */
val themeColor = fun Context.(attr: Int): Int {
    val tv = TypedValue()
    theme.resolveAttribute(attr, tv, true)
    // If the attribute doesn't resolve, the data of a fresh TypedValue is returned.
    return tv.data
}

/**
 * Truncates: 10 dp at density 2.625 gives 26 px. Called as `dp(ctx, v)` or `ctx.dp(v)`.
 */
val dp = fun Context.(v: Int): Int = (v * resources.displayMetrics.density).toInt()

/**
 * What a page shows in its model spot: the catalog-supplied label, or a neutral
 * fallback string when the catalog didn't supply one.
 */
fun Agent.modelText(ctx: Context): String =
    modelLabel ?: ctx.getString(R.string.agents_model_unknown)
