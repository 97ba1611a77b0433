/*
 * Reducer that sets lastError to report that the device has no Bluetooth adapter.
 */
package com.dalmelin.yolo.ble

import com.dalmelin.yolo.ble.EvxBleManager.EvxBleState

internal object NoBluetoothAdapterState : (EvxBleState) -> EvxBleState {
    override fun invoke(it: EvxBleState): EvxBleState = it.copy(lastError = "本机无蓝牙适配器")
}
