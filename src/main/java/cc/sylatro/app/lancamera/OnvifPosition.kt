package cc.sylatro.app.lancamera

import cc.sylatro.app.dog.PetCameraSearch

/** Reading an ONVIF PTZ status position. */
object OnvifPosition {
    private const val POSITION = "http://www.onvif.org/ver10/tptz/PanTiltSpaces/PositionGenericSpace"

    /**
     * The pose from a status PanTilt's [x], [y] and [space] (the profile's [defaultSpace] when the
     * status names none); null unless the space is ONVIF's normalised position space and both
     * values are numbers within -1..1.
     */
    fun parse(x: String, y: String, space: String, defaultSpace: String?): PetCameraSearch.Pose? {
        val effective = space.ifBlank { defaultSpace?.trim().orEmpty() }
        if (effective != POSITION) return null
        val pan = x.toDoubleOrNull() ?: return null
        val tilt = y.toDoubleOrNull() ?: return null
        if (!pan.isFinite() || !tilt.isFinite() || pan !in -1.0..1.0 || tilt !in -1.0..1.0) return null
        return PetCameraSearch.Pose(pan, tilt)
    }
}
