package cc.sylatro.app.ui

import android.widget.FrameLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.viewbinding.ViewBinding
import cc.sylatro.app.R
import java.io.File
import java.lang.reflect.InvocationTargetException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** Every layout that has a binding class inflates through that binding, under the app's theme. */
@RunWith(RobolectricTestRunner::class)
class LayoutsTest {

    @Test
    fun everyBindingInflatesItsLayout() {
        // An activity's inflater: layouts holding a FragmentContainerView need its fragment manager.
        val controller = Robolectric.buildActivity(AppCompatActivity::class.java)
        controller.get().setTheme(R.style.Theme_Sylatro)
        val themed = controller.setup().get()
        val inflater = themed.layoutInflater
        val dir = File(javaClass.classLoader!!.getResource("cc/sylatro/app/databinding")!!.toURI())
        val bindings = dir.list()!!.filter { it.endsWith("Binding.class") }
            .map { Class.forName("cc.sylatro.app.databinding." + it.removeSuffix(".class")) }
        assertTrue(bindings.size > 70)
        val failed = bindings.mapNotNull { cls ->
            // A <merge> layout's binding has only the two-argument form, which needs the parent.
            val full = cls.methods.firstOrNull { it.name == "inflate" && it.parameterCount == 3 }
            val merge = cls.methods.firstOrNull { it.name == "inflate" && it.parameterCount == 2 }
            try {
                val binding = if (full != null) full.invoke(null, inflater, FrameLayout(themed), false)
                    else merge!!.invoke(null, inflater, FrameLayout(themed))
                (binding as ViewBinding).root
                null
            } catch (e: InvocationTargetException) {
                "${cls.simpleName}: ${generateSequence(e.targetException) { it.cause }.last()}"
            }
        }
        assertEquals(failed.joinToString("\n"), 0, failed.size)
    }
}
