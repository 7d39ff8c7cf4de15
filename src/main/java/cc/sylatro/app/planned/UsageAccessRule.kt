package cc.sylatro.app.planned

import android.app.AppOpsManager

/**
 * Every mode other than 0 or 3 denies access.
 */
object UsageAccessRule {
  // 0 = allowed, 3 = default mode that defers to the separate permission
  fun allowed(mode: Int, permissionGranted: Boolean): Boolean =
    mode == AppOpsManager.MODE_ALLOWED || (mode == AppOpsManager.MODE_DEFAULT && permissionGranted)
}
