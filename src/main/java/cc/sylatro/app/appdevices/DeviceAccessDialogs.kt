/*
 * Shows multi-choice dialogs that set which apps may use which LAN device. One dialog lists apps
 * for a single device, the other lists LAN cameras and devices for a single app. Each dialog
 * builds its checked states from app.appDevices.allows and updates them as boxes toggle. On save
 * it writes the chosen set back, may stop app.dog, and then calls saved.
 */
package cc.sylatro.app.appdevices

import android.content.Context
import cc.sylatro.app.BridgeApp
import cc.sylatro.app.R
import com.google.android.material.dialog.MaterialAlertDialogBuilder

object DeviceAccessDialogs {
    /**
     * Stops the monitor when the caller reports dog_monitor lost access while it runs; otherwise
     * it still stops it if any current "lan:" camera is no longer allowed for dog_monitor.
     */
    private fun stopRevokedMonitor(app: BridgeApp, removedFromDog: Boolean) {
        if (removedFromDog && app.dog.state.value.running) {
            app.dog.stop(app.getString(R.string.app_device_revoked), "device_access_removed")
        } else if (app.dog.state.value.cameras.any {
                it.startsWith("lan:") && !app.appDevices.allows("dog_monitor", it)
            }) app.dog.stop(app.getString(R.string.app_device_revoked), "device_access_removed")
    }

    fun forDevice(context: Context, app: BridgeApp, id: String, name: String, saved: () -> Unit) {
        val apps = AppDeviceAccess.apps
        // The click listener flips this array in place, so the save handler reads the final checks
        // by index, in the same order as apps.
        val selected = apps.map { app.appDevices.allows(it.id, id) }.toBooleanArray()
        MaterialAlertDialogBuilder(context)
            .setTitle(context.getString(R.string.device_add_to_apps_title, name))
            .setMultiChoiceItems(
                apps.map { context.getString(it.title) }.toTypedArray(),
                selected,
            ) { _, position, checked -> selected[position] = checked }
            .setNegativeButton(android.R.string.cancel, null)
            .setPositiveButton(R.string.device_access_save) { _, _ ->
                val selectedIds = apps.filterIndexed { i, _ -> selected[i] }.map { it.id }.toSet()
                // Computed before setApps, since allows reflects the new choice afterwards.
                val removedMonitor = app.appDevices.allows("dog_monitor", id) && "dog_monitor" !in selectedIds
                app.appDevices.setApps(id, selectedIds)
                stopRevokedMonitor(app, removedMonitor)
                saved()
            }.show()
    }

    fun forApp(context: Context, app: BridgeApp, appId: String, saved: () -> Unit = {}) {
        // A failure reading either store shows an error dialog and returns without opening the
        // picker.
        val bridges = runCatching {
            app.lanCameras.all().map { it.id to it.name } +
                app.lanDevices.all().map { it.id to it.name }
        }.getOrElse {
            MaterialAlertDialogBuilder(context)
                .setTitle(R.string.app_device_access)
                .setMessage(R.string.lan_store_error)
                .setPositiveButton(android.R.string.ok, null)
                .show()
            return
        }
        // With no bridges, a message replaces an empty checklist.
        if (bridges.isEmpty()) {
            MaterialAlertDialogBuilder(context)
                .setTitle(R.string.app_device_access)
                .setMessage(R.string.app_devices_empty)
                .setPositiveButton(android.R.string.ok, null)
                .show()
            return
        }
        val selected = bridges.map { app.appDevices.allows(appId, it.first) }.toBooleanArray()
        MaterialAlertDialogBuilder(context)
            .setTitle(R.string.app_device_access)
            .setMultiChoiceItems(bridges.map { it.second }.toTypedArray(), selected) { _, position, checked ->
                selected[position] = checked
            }
            .setNegativeButton(android.R.string.cancel, null)
            .setPositiveButton(R.string.device_access_save) { _, _ ->
                val selectedIds = bridges.filterIndexed { i, _ -> selected[i] }.map { it.first }.toSet()
                // Only for dog_monitor, this is true when any listed bridge was allowed before
                // saving and is now unchecked; it must be read before setDevices runs.
                val removedMonitor = appId == "dog_monitor" && bridges.any {
                    app.appDevices.allows(appId, it.first) && it.first !in selectedIds
                }
                // Passes every listed bridge id as well as the checked ones, so unchecked bridges
                // are named too.
                app.appDevices.setDevices(appId, bridges.map { it.first }.toSet(), selectedIds)
                stopRevokedMonitor(app, removedMonitor)
                saved()
            }.show()
    }
}
