package cc.sylatro.app.lancamera

/** A pan/tilt position in a camera's PTZ space ([x] pan, [y] tilt). */
data class PtzPoint(val x: Double, val y: Double)
