/*
 * Carries a user-facing message for camera operation errors.
 */
package cc.sylatro.app.lancamera

class CameraFailure(message: String) : Exception(message)
