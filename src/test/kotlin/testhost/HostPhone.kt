/*
 * What every phone's system has from its start and the Robolectric host lacks: the system settings the app reads
 * (Settings.System's screen brightness, its mode, the screen-off timeout and auto-rotate, as a phone ships them) and
 * the battery's state, which Android keeps as the sticky ACTION_BATTERY_CHANGED broadcast (a level, on battery) and
 * BatteryManager reads back (its capacity), and the storage of the app's data (StatFs: the host disk's own figures).
 * The host (AppStart) puts them in place for each app it starts.
 */
package testhost

import android.content.Context
import android.content.Intent
import android.os.BatteryManager
import android.provider.Settings
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowStatFs

object HostPhone {
    /** The battery's level at the start, in percent. */
    const val BATTERY_LEVEL = 76

    fun install(context: Context) {
        val settings = mapOf(Settings.System.SCREEN_BRIGHTNESS to 128, Settings.System.SCREEN_OFF_TIMEOUT to 30_000,
            Settings.System.SCREEN_BRIGHTNESS_MODE to Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL,
            Settings.System.ACCELEROMETER_ROTATION to 1)
        settings.forEach { (key, value) -> Settings.System.putInt(context.contentResolver, key, value) }
        @Suppress("DEPRECATION")
        context.sendStickyBroadcast(Intent(Intent.ACTION_BATTERY_CHANGED)
            .putExtra(BatteryManager.EXTRA_PRESENT, true).putExtra(BatteryManager.EXTRA_LEVEL, BATTERY_LEVEL)
            .putExtra(BatteryManager.EXTRA_SCALE, 100).putExtra(BatteryManager.EXTRA_PLUGGED, 0)
            .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_DISCHARGING)
            .putExtra(BatteryManager.EXTRA_HEALTH, BatteryManager.BATTERY_HEALTH_GOOD)
            .putExtra(BatteryManager.EXTRA_TECHNOLOGY, "Li-ion").putExtra(BatteryManager.EXTRA_TEMPERATURE, 285)
            .putExtra(BatteryManager.EXTRA_VOLTAGE, 3_950))
        shadowOf(context.getSystemService(BatteryManager::class.java))
            .setIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY, BATTERY_LEVEL)
        val disk = context.dataDir
        ShadowStatFs.registerStats(disk, (disk.totalSpace / ShadowStatFs.BLOCK_SIZE).toInt(),
            (disk.freeSpace / ShadowStatFs.BLOCK_SIZE).toInt(), (disk.usableSpace / ShadowStatFs.BLOCK_SIZE).toInt())
    }
}
