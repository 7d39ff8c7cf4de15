package cc.sylatro.app.ui.home

import kotlin.jvm.internal.FunctionReferenceImpl

// A function reference bound to the host Home screen, used as a
// scene-open callback.
internal class SceneOpenFunction(receiver: Any) :
    FunctionReferenceImpl(1, receiver, HomeFragment::class.java, "openFromScene", "openFromScene(Ljava/lang/String;)V", 0), (String) -> Unit {
    /**
     * The receiver is cast on each call, so a receiver that is not a HomeFragment fails here, not
     * at construction.
     */
    override fun invoke(scene: String) = (receiver as HomeFragment).openFromScene(scene)
}
