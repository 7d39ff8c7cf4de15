package cc.sylatro.app

import android.content.Context
import android.content.pm.PackageManager

import androidx.core.content.ContextCompat

/** Whether the runtime permission is currently granted. */
fun Context.granted(permission: String): Boolean =
    ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED
