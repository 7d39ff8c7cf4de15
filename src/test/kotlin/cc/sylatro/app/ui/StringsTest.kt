package cc.sylatro.app.ui

import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * Every `getString(R.string.x, ...)` / `getQuantityString(R.plurals.x, n, ...)` of the sources formats the app's
 * string with as many arguments as the call passes, each of the call's type where the source shows it (a literal, a
 * count, a name); the other arguments take the type the format asks for.
 */
@RunWith(RobolectricTestRunner::class)
class StringsTest {

    private val call = Regex("""(getString|getQuantityString)\(\s*R\.(string|plurals)\.(\w+)\s*,""")

    /** The call's arguments after the resource id, split at top-level commas. */
    private fun args(text: String, from: Int): List<String> {
        val out = ArrayList<String>()
        var depth = 0; var quote = false; var start = from; var i = from
        while (i < text.length) {
            val c = text[i]
            when {
                c == '"' && text[i - 1] != '\\' -> quote = !quote
                quote -> {}
                c == '(' || c == '[' || c == '{' -> depth++
                c == ',' && depth == 0 -> { out += text.substring(start, i).trim(); start = i + 1 }
                (c == ')' || c == ']' || c == '}') && depth-- == 0 -> return out + text.substring(start, i).trim()
            }
            i++
        }
        return out
    }

    private fun typed(arg: String, spec: Char): Any = when {
        arg.startsWith("\"") || Regex("""(getString\(.*|[nN]ame|title|label|host|toString\(\)|trim\(\)|orEmpty\(\))$""")
            .containsMatchIn(arg) -> "text"
        Regex("""^-?\d+L?$|(\.size|[cC]ount|\.length)$""").containsMatchIn(arg) -> 3
        spec in "dxXo" -> 3
        spec in "fFeEgG" -> 1.5
        else -> "text"
    }

    @Test
    fun everyFormatTakesItsCallersArguments() {
        val app = RuntimeEnvironment.getApplication()
        val root = generateSequence(File("").absoluteFile) { it.parentFile }
            .first { File(it, "src/main/java/cc/sylatro/app").isDirectory }
        val spec = Regex("""%(?:(\d+)\$)?[-#+ 0,(]*\d*(?:\.\d+)?([a-zA-Z%])""")
        val failed = ArrayList<String>()
        var checked = 0
        File(root, "src/main/java").walk().filter { it.extension == "kt" || it.extension == "java" }.forEach { f ->
            val text = f.readText()
            for (m in call.findAll(text)) {
                val (fn, type, name) = m.destructured
                val id = app.resources.getIdentifier(name, type, app.packageName)
                if (id == 0) { failed += "${f.name}: $type/$name is missing"; continue }
                val given = args(text, m.range.last + 1).let { if (fn == "getQuantityString") it.drop(1) else it }
                if (given.any { it.startsWith("*") }) continue // spread arguments: their count is not in the source
                val formats = if (type == "plurals") listOf(1, 2).map { app.resources.getQuantityString(id, it) }
                    else listOf(app.getString(id))
                for (format in formats) {
                    val specs = spec.findAll(format).filter { it.groupValues[2] !in listOf("%", "n") }.toList()
                    val values = given.mapIndexed { i, a ->
                        val s = specs.firstOrNull { (it.groupValues[1].toIntOrNull() ?: (specs.indexOf(it) + 1)) == i + 1 }
                        typed(a, s?.groupValues?.get(2)?.single() ?: 's')
                    }
                    checked++
                    runCatching { String.format(format, *values.toTypedArray()) }
                        .onFailure { failed += "${f.name}: $type/$name \"$format\" with $given: $it" }
                }
            }
        }
        assertTrue(checked > 250)
        assertEquals(failed.joinToString("\n"), 0, failed.size)
    }
}
