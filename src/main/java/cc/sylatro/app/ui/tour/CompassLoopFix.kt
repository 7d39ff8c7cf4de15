/*
 * Returns the last known location, or null when the read throws.
 */
package cc.sylatro.app.ui.tour

import android.location.Location

import cc.sylatro.app.capability.LocationReader

suspend fun LocationReader.compassLoopFix(): Location? = runCatching { lastKnown() }.getOrNull()
