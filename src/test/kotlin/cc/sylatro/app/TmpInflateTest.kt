package cc.sylatro.app

import android.view.ContextThemeWrapper
import android.view.LayoutInflater
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import java.io.File

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class TmpInflateTest {
    @Test
    fun inflateAll() {
        val app = RuntimeEnvironment.getApplication()
        val themed = ContextThemeWrapper(app, R.style.Theme_Sylatro)
        val inf = LayoutInflater.from(themed)
        val out = StringBuilder()
        val dir = File("/work/wt/resother/target/classes/cc/sylatro/app/databinding")
        val names = dir.list()!!.filter { it.endsWith("Binding.class") }.map { it.removeSuffix(".class") }.sorted()
        var ok = 0
        for (n in names) {
            try {
                val c = Class.forName("cc.sylatro.app.databinding.$n")
                c.getMethod("inflate", LayoutInflater::class.java).invoke(null, inf)
                ok++
            } catch (e: Throwable) {
                var t: Throwable = e
                while (t.cause != null) t = t.cause!!
                out.append("$n: ${t.javaClass.simpleName}: ${t.message}\n")
            }
        }
        val layouts = R.layout::class.java.fields.map { it.name }
        for (l in layouts) {
            try {
                inf.inflate(R.layout::class.java.getField(l).getInt(null), null, false)
            } catch (e: Throwable) {
                var t: Throwable = e
                while (t.cause != null) t = t.cause!!
                out.append("layout $l: ${t.javaClass.simpleName}: ${t.message}\n")
            }
        }
        File("/tmp/resother/inflate.txt").writeText("bindings ok $ok of ${names.size}\n$out")
    }
}
