package com.dalmelin.yolo.ble

import android.bluetooth.BluetoothDevice
import com.dalmelin.yolo.ble.EvxBleManager.EvxBleState

class ConnectStateUpdate(
    private val device: BluetoothDevice,
    private val address: String
) : (EvxBleState) -> EvxBleState {
    override fun invoke(it: EvxBleState): EvxBleState {
        // Resets per-link fields for a new attempt. mtu returns to the 23-byte ATT default, and
        // the name is null if reading it throws.
        return it.copy(
            isConnecting = true,
            isConnected = false,
            isScanning = false,
            isReady = false,
            deviceName = runCatching { device.name }.getOrNull(),
            deviceAddress = address,
            mtu = 23,
            rssi = Int.MIN_VALUE,
            rssiQuality = "未知",
            receivedPackets = 0,
            lastReceiveTime = -1L,
            receivedBytes = 0,
            lastError = null
        )
    }

}
