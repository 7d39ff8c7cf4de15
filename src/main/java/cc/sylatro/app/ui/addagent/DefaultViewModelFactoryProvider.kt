package cc.sylatro.app.ui.addagent

import androidx.fragment.app.Fragment
import androidx.lifecycle.HasDefaultViewModelProviderFactory
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStoreOwner
import kotlin.Lazy

/**
 * Exposes the default ViewModel factory for the provided owner,
 * falling back to the fragment's own default factory.
 */
class DefaultViewModelFactoryProvider(
    private val fragment: Fragment,
    private val ownerDelegate: Lazy<ViewModelStoreOwner>,
) : () -> ViewModelProvider.Factory {
    override fun invoke(): ViewModelProvider.Factory {
        // The owner is resolved only when a factory is requested, not when this provider is built.
        val owner = ownerDelegate.value
        val provider = (owner as? HasDefaultViewModelProviderFactory)?.defaultViewModelProviderFactory
        // Owners without a default factory fall back to the fragment's.
        return provider ?: fragment.defaultViewModelProviderFactory
    }
}
