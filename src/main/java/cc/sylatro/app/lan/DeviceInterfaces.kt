/*
 * Returns a setup adapter only for camera candidates advertising the tapo_camera service, and
 * every other device gets null.
 */
package cc.sylatro.app.lan

object DeviceInterfaces {
    data class Interface(val adapter: String, val label: String, val setupRequired: Boolean = true)

    fun available(device: NetworkDevices.Device): Interface? = when {
        device.cameraCandidate && device.services.contains("tapo_camera") -> Interface("tapo_onvif", "Tapo camera")
        else -> null
    }
}
