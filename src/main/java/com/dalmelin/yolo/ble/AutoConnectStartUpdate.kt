/*
 * State reducer for starting a connection: sets connecting, clears readiness, link metrics,
 * counters and errors, and records the target device.
 */
package com.dalmelin.yolo.ble

import android.bluetooth.BluetoothDevice
import com.dalmelin.yolo.ble.EvxBleManager.EvxBleState

internal class AutoConnectStartUpdate(
    private val device: BluetoothDevice,
    private val addr: String,
) : (EvxBleState) -> EvxBleState {
    override fun invoke(it: EvxBleState): EvxBleState = it.copy(
        connecting = true,
        connected = false,
        notifyReady = false,
        writeReady = false,
        deviceName = runCatching { device.name }.getOrNull(),
        deviceId = addr,
        mtu = 23,
        rssi = Int.MIN_VALUE,
        rssiQuality = "未知",
        heartbeatCount = 0,
        lastRxElapsedMs = -1L,
        lastError = null,
    )
}
