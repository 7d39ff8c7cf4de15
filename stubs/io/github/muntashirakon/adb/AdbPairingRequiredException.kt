/*
 * Stand-in for io.github.muntashirakon.adb.AdbPairingRequiredException from libadb-android (not served by Maven
 * Central). Thrown when the ADB daemon does not accept this app's key, so it has to pair first.
 */
package io.github.muntashirakon.adb

/** The daemon refused this key; pair with the Wireless-debugging code first. */
class AdbPairingRequiredException(message: String = "ADB pairing required") : Exception(message)
