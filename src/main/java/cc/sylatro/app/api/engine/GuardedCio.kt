package cc.sylatro.app.api.engine

import io.ktor.server.cio.CIOApplicationEngine
import io.ktor.server.engine.ApplicationEngineEnvironment
import io.ktor.server.engine.ApplicationEngineFactory

/** Engine factory that creates [GuardedCioEngine] instances using the CIO engine configuration. */
object GuardedCio : ApplicationEngineFactory<GuardedCioEngine, CIOApplicationEngine.Configuration> {
    /**
     * The type parameters let this replace the CIO factory while taking the same configuration
     * block.
     */
    override fun create(
        environment: ApplicationEngineEnvironment,
        configure: CIOApplicationEngine.Configuration.() -> Unit
    ): GuardedCioEngine = GuardedCioEngine(environment, configure)
}
