/*
 * Reducer for the start of a connection attempt: sets connecting, clears connected, scanning and
 * notifyReady, records the address as deviceId, resets MTU to 23 and RSSI to Int.MIN_VALUE, and
 * clears lastError; a failed name read leaves deviceName null.
 */
package com.dalmelin.yolo.ble

import android.bluetooth.BluetoothDevice
import com.dalmelin.yolo.ble.EvxBleManager.EvxBleState

class ConnectStateUpdate(
    private val device: BluetoothDevice,
    private val address: String
) : (EvxBleState) -> EvxBleState {
    override fun invoke(it: EvxBleState): EvxBleState {
        return it.copy(
            connecting = true,
            connected = false,
            scanning = false,
            notifyReady = false,
            deviceName = runCatching { device.name }.getOrNull(),
            deviceId = address,
            mtu = 23,
            rssi = Int.MIN_VALUE,
            rssiQuality = "未知",
            lastRxElapsedMs = -1L,
            lastError = null
        )
    }

}
