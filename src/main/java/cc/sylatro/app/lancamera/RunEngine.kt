package cc.sylatro.app.lancamera

/** Runs a FramingEngine over the given cameras, mirroring each state into the session. */
internal suspend fun runEngine(driver: FramingEngine.Driver, limits: FramingRules.Limits,
                               cameras: List<LanCamera>, calibrate: Boolean,
                               session: FramingSessions.Session): FramingEngine.State =
    FramingEngine(driver, limits, cameras.map { it.id }, calibrate,
        onState = { session.state = it }).run()
