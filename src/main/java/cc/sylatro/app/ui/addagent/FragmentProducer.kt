package cc.sylatro.app.ui.addagent

import androidx.fragment.app.Fragment

/** Supplies the fragment itself as the view-model store owner. */
class FragmentProducer(private val fragment: Fragment) : () -> Fragment {
    /**
     * Returning the fragment ties the view model to this fragment's store.
     */
    override fun invoke(): Fragment = fragment
}
