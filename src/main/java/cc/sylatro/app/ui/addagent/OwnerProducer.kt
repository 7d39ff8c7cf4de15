package cc.sylatro.app.ui.addagent

import androidx.lifecycle.ViewModelStoreOwner

/** Forwards the owner lambda handed to [viewModels]. */
class OwnerProducer(
    private val ownerProducer: () -> ViewModelStoreOwner,
) : () -> ViewModelStoreOwner {
    /**
     * Delegates on every call; the owner is not cached here.
     */
    override fun invoke(): ViewModelStoreOwner = ownerProducer.invoke()
}
