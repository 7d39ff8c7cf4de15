/*
 * Looks up the named camera, builds an Onvif client whose callback re-authorizes the session, and
 * reads controls for the profile from its info, rechecking driver authorization afterward.
 */
package cc.sylatro.app.lancamera

internal suspend fun loadControls(
    driver: FramingEngine.Driver, cameraName: String, sessions: FramingSessions, id: String,
    cameras: List<LanCamera>, session: FramingSessions.Session,
    findCamera: (List<LanCamera>, String) -> LanCamera,
): CameraControls? {
    driver.authorize()
    val camera = findCamera(cameras, cameraName)
    val onvif = Onvif(camera, sessions.app, id) {
        sessions.authorize(session)
    }
    val controls = onvif.controls(onvif.info().profile)
    driver.authorize()
    return controls
}
