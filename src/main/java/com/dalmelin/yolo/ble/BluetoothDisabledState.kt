/*
 * Reducer that only sets lastError, telling the user to switch Bluetooth on in system settings.
 */
package com.dalmelin.yolo.ble

import com.dalmelin.yolo.ble.EvxBleManager.EvxBleState

internal object BluetoothDisabledState : (EvxBleState) -> EvxBleState {
    override fun invoke(it: EvxBleState): EvxBleState = it.copy(
        lastError = "蓝牙未开启，请先在系统设置开启蓝牙"
    )
}
