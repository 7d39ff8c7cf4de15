/*
 * Exposes System.nanoTime() as a shared () -> Long function object.
 */
package cc.sylatro.app.lancamera

internal object FramingEngineClock : () -> Long by { System.nanoTime() }
