/*
 * Describes one device capability, with read risk and no permission by default.
 */
package cc.sylatro.app.platform

data class DeviceCapability(
    val id: String,
    val label: String,
    val permission: String? = null,
    val privateOnly: Boolean = false,
    val risk: String = "read"
)
