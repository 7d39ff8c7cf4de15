package cc.sylatro.app.core

import android.app.Activity
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.content.pm.ServiceInfo
import android.graphics.Point
import android.graphics.Rect
import android.os.Build
import android.os.Vibrator
import android.os.VibratorManager
import java.io.ByteArrayOutputStream
import java.io.InputStream

/** Thin wrappers over the calls whose form differs between Android versions. */
@Suppress("DEPRECATION")
object Compat {

    /** Reads [input] up to [max] bytes (fewer at its end). */
    fun readAtMost(input: InputStream, max: Int): ByteArray {
        val out = ByteArrayOutputStream()
        val buf = ByteArray(64 * 1024)
        while (out.size() < max) {
            val n = input.read(buf, 0, minOf(buf.size, max - out.size()))
            if (n < 0) break
            out.write(buf, 0, n)
        }
        return out.toByteArray()
    }

    /** The installed package [name]; throws [PackageManager.NameNotFoundException] without it. */
    fun packageInfo(pm: PackageManager, name: String, flags: Int): PackageInfo =
        if (Build.VERSION.SDK_INT >= 33) pm.getPackageInfo(name, PackageManager.PackageInfoFlags.of(flags.toLong()))
        else pm.getPackageInfo(name, flags)

    /** The package in the APK at [path], or null when it can't be parsed. */
    fun packageArchiveInfo(pm: PackageManager, path: String, flags: Int): PackageInfo? =
        if (Build.VERSION.SDK_INT >= 33) pm.getPackageArchiveInfo(path, PackageManager.PackageInfoFlags.of(flags.toLong()))
        else pm.getPackageArchiveInfo(path, flags)

    /** The bounds of [activity]'s window, in pixels. */
    fun windowBounds(activity: Activity): Rect =
        if (Build.VERSION.SDK_INT >= 30) activity.windowManager.currentWindowMetrics.bounds
        else Point().also { activity.windowManager.defaultDisplay.getRealSize(it) }.let { Rect(0, 0, it.x, it.y) }

    /** The default vibrator, or null when the device has none to give. */
    fun vibrator(context: Context): Vibrator? =
        if (Build.VERSION.SDK_INT >= 31) context.getSystemService(VibratorManager::class.java)?.defaultVibrator
        else context.getSystemService(Vibrator::class.java)

    /** The services that answer [intent]. */
    fun queryServices(pm: PackageManager, intent: Intent): List<ResolveInfo> =
        if (Build.VERSION.SDK_INT >= 33) pm.queryIntentServices(intent, PackageManager.ResolveInfoFlags.of(0))
        else pm.queryIntentServices(intent, 0)

    /** The package that installed [name], or null (sideloaded, or unknown). */
    fun installer(pm: PackageManager, name: String): String? =
        if (Build.VERSION.SDK_INT >= 30) pm.getInstallSourceInfo(name).installingPackageName
        else pm.getInstallerPackageName(name)

    /** The service [component]; throws [PackageManager.NameNotFoundException] without it. */
    fun serviceInfo(pm: PackageManager, component: ComponentName): ServiceInfo =
        if (Build.VERSION.SDK_INT >= 33) pm.getServiceInfo(component, PackageManager.ComponentInfoFlags.of(0))
        else pm.getServiceInfo(component, 0)
}
