/*
 * Reports the phone's Bluetooth, USB and NFC state and runs single peripheral actions for agents.
 * The `list` method gives a snapshot of these. The `action` method authorizes the agent and then
 * sends the request to a BLE scan, a GATT read or write, or a USB bulk transfer. The GATT path
 * turns Android's callback sequence of connect, discover services, then read or write into one
 * suspending call that either resumes with JSON or fails with an `ApiError`. Each call builds its
 * own connection, callback or buffer locally and releases it before returning.
 */
package cc.sylatro.app.platform

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbManager
import android.nfc.NfcAdapter
import android.os.Build
import android.util.Base64

import cc.sylatro.app.BridgeApp
import cc.sylatro.app.capability.granted
import cc.sylatro.app.api.ApiError

import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout

import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

import org.json.JSONArray
import org.json.JSONObject

/**
 * Keeps only the app reference and fetches system services on every call, so no peripheral state
 * survives between requests.
 */
class PeripheralTools(private val app: BridgeApp) {

    /**
     * Bonded devices are listed only when BLUETOOTH_CONNECT is granted; otherwise the array is
     * empty. Each USB entry's `id` is the device name, which is the key that `usb` looks up as
     * `device_id`. `last_owner_nfc` parses the stored setting, falling back to "{}", so it is an
     * empty object until something has been stored.
     */
    fun list(): JSONObject {
        val bt = app.getSystemService(BluetoothManager::class.java)
        val usb = app.getSystemService(UsbManager::class.java)
        return JSONObject()
            .put("bluetooth_supported", bt?.adapter != null)
            .put("bluetooth_permission", app.granted(Manifest.permission.BLUETOOTH_CONNECT))
            .put("bonded", JSONArray(if (!app.granted(Manifest.permission.BLUETOOTH_CONNECT)) emptyList()
                else bt?.adapter?.bondedDevices.orEmpty().map { JSONObject().put("name", it.name.orEmpty()).put("address", it.address) }))
            .put("usb", JSONArray(usb.deviceList.values.map { JSONObject().put("id", it.deviceName).put("vendor", it.vendorId).put("product", it.productId).put("permission", usb.hasPermission(it)).put("interfaces", it.interfaceCount) }))
            .put("nfc_supported", NfcAdapter.getDefaultAdapter(app) != null)
            .put("last_owner_nfc", JSONObject(app.platform.store.setting("last_nfc", "{}")))
    }

    /**
     * Authorization runs before the type is examined, so an unauthorized agent fails even with an
     * unsupported type. Read and write share `gatt`, which checks the type again to pick its
     * branch.
     */
    suspend fun action(agent: String, args: JSONObject): JSONObject {
        app.platform.authorize(agent, "peripherals")
        return when (args.text("type", 32)) {
            "ble.scan" -> scan(args)
            "ble.read", "ble.write" -> gatt(args)
            "usb.transfer" -> usb(args)
            else -> throw ApiError(422, "unsupported_action", "Supported: ble.scan, ble.read, ble.write, usb.transfer")
        }
    }

    /**
     * The scanner is null when the adapter is missing or Bluetooth is off, and both cases map to
     * 409.
     */
    private suspend fun scan(args: JSONObject): JSONObject {
        if (!app.granted(Manifest.permission.BLUETOOTH_SCAN)) throw ApiError(403, "bluetooth_permission_required", "Grant Nearby devices on the phone")
        val scanner = app.getSystemService(BluetoothManager::class.java)?.adapter?.bluetoothLeScanner ?: throw ApiError(409, "bluetooth_unavailable", "Turn Bluetooth on")
        // Results are keyed by address, so repeated advertisements from one device overwrite its
        // entry. A concurrent map is used because scan callbacks arrive on a different thread from
        // this coroutine.
        val devices = ConcurrentHashMap<String, JSONObject>()
        val callback = object : ScanCallback() {
            override fun onScanResult(callbackType: Int, result: ScanResult) {
                // Once 100 entries exist, no further results are stored, including updates for
                // addresses already seen.
                if (devices.size < 100) devices[result.device.address] = JSONObject()
                    .put("address", result.device.address).put("name", result.scanRecord?.deviceName.orEmpty())
                    .put("rssi", result.rssi)
            }
        }
        // The wait is the seconds value times 1000 ms, so the default of 5 waits 5000 ms. The
        // finally block stops the scan even when the coroutine is cancelled during the delay.
        try { scanner.startScan(callback); delay(args.whole("seconds", 5, 1, 10) * 1000L) } finally { scanner.stopScan(callback) }
        return JSONObject().put("devices", JSONArray(devices.values.toList())).put("as_of", System.currentTimeMillis())
    }

    /**
     * The address and both UUIDs are validated before any connection is opened, so malformed input
     * fails with 422 and never touches the radio.
     */
    private suspend fun gatt(args: JSONObject): JSONObject {
        if (!app.granted(Manifest.permission.BLUETOOTH_CONNECT)) throw ApiError(403, "bluetooth_permission_required", "Grant Nearby devices")
        val adapter = app.getSystemService(BluetoothManager::class.java)?.adapter ?: throw ApiError(409, "bluetooth_unavailable", "Bluetooth unavailable")
        val address = args.text("address", 17)
        if (!BluetoothAdapter.checkBluetoothAddress(address)) throw ApiError(422, "invalid_parameter", "Invalid Bluetooth address")
        val service = runCatching { UUID.fromString(args.text("service_uuid", 36)) }.getOrElse { throw ApiError(422, "invalid_parameter", "Invalid service UUID") }
        val characteristic = runCatching { UUID.fromString(args.text("characteristic_uuid", 36)) }.getOrElse { throw ApiError(422, "invalid_parameter", "Invalid characteristic UUID") }
        // Uses `optString` because `action` has already checked that the type is present.
        val write = args.optString("type") == "ble.write"
        // Declared outside the coroutine so both the cancellation handler and the finally block
        // can reach the connection.
        var gatt: BluetoothGatt? = null
        try {
            // The 12 s limit covers connect, discovery and the read or write together. On timeout
            // the continuation is cancelled and the handler registered below disconnects.
            return withTimeout(12_000) {
                suspendCancellableCoroutine { cont ->
                    val callback = object : BluetoothGattCallback() {
                        override fun onConnectionStateChange(g: BluetoothGatt, status: Int, state: Int) {
                            // Any non-success status fails the request. A disconnect that happens
                            // after a result has resumed the continuation is ignored, because
                            // `fail` does nothing once the continuation is no longer active.
                            if (status != BluetoothGatt.GATT_SUCCESS) cont.fail("GATT connection failed")
                            else if (state == BluetoothProfile.STATE_CONNECTED) g.discoverServices()
                            else if (state == BluetoothProfile.STATE_DISCONNECTED) cont.fail("Device disconnected")
                        }

                        override fun onServicesDiscovered(g: android.bluetooth.BluetoothGatt, status: Int) {
                            val ch = g.getService(service)?.getCharacteristic(characteristic)
                            if (status != BluetoothGatt.GATT_SUCCESS || ch == null) return cont.fail("Characteristic unavailable")
                            // For reads, the result arrives later through `onCharacteristicRead`,
                            // not here.
                            if (!write) { if (!g.readCharacteristic(ch)) cont.fail("Read was not dispatched"); return@onServicesDiscovered }
                            // Payload bytes are decoded only on the write path, after connecting.
                            // Bad base64 therefore surfaces as a 409 `peripheral_failed`, not a
                            // 422.
                            val bytes = runCatching { Base64.decode(args.text("data_base64", 4096), Base64.NO_WRAP) }.getOrElse { cont.fail("Invalid bytes"); return@onServicesDiscovered }
                            if (bytes.size > 512) return cont.fail("BLE writes are limited to 512 bytes")
                            // From API 33, the write returns an int status code. Older versions
                            // need the value and write type set on the characteristic, and return
                            // a boolean.
                            val dispatched = if (Build.VERSION.SDK_INT >= 33) g.writeCharacteristic(ch, bytes, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT) == BluetoothGatt.GATT_SUCCESS else {
                                @Suppress("DEPRECATION") run { ch.value = bytes; ch.writeType = BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT; g.writeCharacteristic(ch) }
                            }
                            if (!dispatched) cont.fail("Write was not dispatched")
                        }

                        // The `isActive` check prevents a second resume if a callback fires after
                        // the request has already completed or failed.
                        override fun onCharacteristicRead(g: BluetoothGatt, ch: BluetoothGattCharacteristic, value: ByteArray, status: Int) {
                            if (status != BluetoothGatt.GATT_SUCCESS) cont.fail("Read failed") else if (cont.isActive) cont.resume(JSONObject().put("data_base64", Base64.encodeToString(value, Base64.NO_WRAP)).put("outcome", "read"))
                        }

                        // Before API 33 only this overload is delivered, so it forwards `ch.value`
                        // to the newer one. On 33 and above it does nothing, which keeps one read
                        // from being handled twice.
                        @Deprecated("Required before Android 13")
                        @Suppress("DEPRECATION")
                        override fun onCharacteristicRead(g: BluetoothGatt, ch: BluetoothGattCharacteristic, status: Int) {
                            if (Build.VERSION.SDK_INT < 33) onCharacteristicRead(g, ch, ch.value ?: ByteArray(0), status)
                        }

                        override fun onCharacteristicWrite(g: BluetoothGatt, ch: BluetoothGattCharacteristic, status: Int) {
                            // A successful status means the peripheral acknowledged the write. It
                            // does not confirm that the write had its intended effect, and the
                            // outcome value says so.
                            if (status != BluetoothGatt.GATT_SUCCESS) cont.fail("Write failed") else if (cont.isActive) cont.resume(JSONObject().put("dispatched", true).put("outcome", "gatt_acknowledged_effect_unverified"))
                        }
                    }
                    // Called with autoConnect false. `gatt` is assigned here before the
                    // cancellation handler is registered, so that handler can find the connection.
                    gatt = adapter.getRemoteDevice(address).connectGatt(app, false, callback)
                    cont.invokeOnCancellation { gatt?.disconnect() }
                }
            }
        } finally { gatt?.disconnect(); gatt?.close() }
    }

    /**
     * Runs on the IO dispatcher because `bulkTransfer` blocks for up to 3000 ms.
     */
    private suspend fun usb(args: JSONObject): JSONObject = withContext(Dispatchers.IO) {
        val manager = app.getSystemService(UsbManager::class.java)
        val device = manager.deviceList[args.text("device_id", 256)] ?: throw ApiError(404, "device_not_found", "USB device disconnected")
        if (!manager.hasPermission(device)) throw ApiError(403, "usb_permission_required", "Grant access to this USB device on the phone")
        if (device.interfaceCount == 0) throw ApiError(422, "unsupported_device", "USB device has no interfaces")
        // The interface count is checked for zero first, so the upper bound `interfaceCount - 1`
        // is never negative. The endpoint index follows the same pattern.
        val usbInterface = device.getInterface(args.whole("interface", 0, 0, device.interfaceCount - 1))
        if (usbInterface.endpointCount == 0) throw ApiError(422, "unsupported_device", "USB interface has no endpoints")
        val endpoint = usbInterface.getEndpoint(args.whole("endpoint", 0, 0, usbInterface.endpointCount - 1))
        if (endpoint.type != UsbConstants.USB_ENDPOINT_XFER_BULK) throw ApiError(422, "unsupported_endpoint", "Only bulk endpoints are supported")
        val connection = manager.openDevice(device) ?: throw ApiError(409, "device_unavailable", "Cannot open USB device")
        try {
            // Claims the interface with force false, so claiming does not forcibly take the
            // interface away.
            if (!connection.claimInterface(usbInterface, false)) throw ApiError(409, "device_busy", "USB interface is busy")
            try {
                val inbound = endpoint.direction == UsbConstants.USB_DIR_IN
                // For IN endpoints, the buffer size comes from `max_bytes`, defaulting to 1024.
                // For OUT endpoints, up to 90000 base64 characters can decode to about 67500
                // bytes, so the `require` call enforces the 65536-byte limit. Any decode error or
                // failed `require` becomes a 422.
                val data = if (inbound) ByteArray(args.whole("max_bytes", 1024, 1, 65536)) else
                    try { Base64.decode(args.text("data_base64", 90000), Base64.NO_WRAP).also { require(it.size <= 65536) } } catch (e: Exception) { throw ApiError(422, "invalid_parameter", "Invalid transfer bytes") }
                // A negative return means the transfer did not complete within 3000 ms, and it is
                // reported as 504.
                val transferred = connection.bulkTransfer(endpoint, data, data.size, 3000)
                if (transferred < 0) throw ApiError(504, "transfer_timeout", "USB transfer did not complete")
                // Inbound data is trimmed to the bytes actually received. For example, a 1024-byte
                // buffer that receives 10 bytes encodes only those 10.
                JSONObject().put("bytes", transferred).put("direction", if (inbound) "in" else "out")
                    .put("data_base64", if (inbound) Base64.encodeToString(data.copyOf(transferred), Base64.NO_WRAP) else JSONObject.NULL)
                    .put("outcome", if (inbound) "read" else "transferred_effect_unverified")
            } finally { connection.releaseInterface(usbInterface) }
        } finally { connection.close() }
    }

    // Completes the pending GATT request with a failure unless it has already finished.
    private fun CancellableContinuation<JSONObject>.fail(message: String) {
        // Every GATT failure uses status 409 and the code `peripheral_failed`, so only the message
        // tells the failure causes apart.
        if (isActive) resumeWithException(ApiError(409, "peripheral_failed", message))
    }
}
