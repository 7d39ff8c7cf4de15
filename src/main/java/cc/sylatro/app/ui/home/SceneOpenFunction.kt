package cc.sylatro.app.ui.home

// A function reference bound to the host Home screen, used as a
// scene-open callback.
internal class SceneOpenFunction(private val receiver: Any) : (String) -> Unit {
    /**
     * The receiver is cast on each call, so a receiver that is not a HomeFragment fails here, not
     * at construction.
     */
    override fun invoke(scene: String) = (receiver as HomeFragment).openFromScene(scene)
}
