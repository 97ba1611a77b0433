package com.dalmelin.yolo.ble

import com.dalmelin.yolo.ble.EvxBleManager.EvxBleState

object NoBluetoothAdapterUpdate : (EvxBleState) -> EvxBleState {
    override fun invoke(it: EvxBleState): EvxBleState {
        // Sets only the error; connection flags and other fields are kept.
        return it.copy(
            lastError = "本机无蓝牙适配器"
        )
    }
}
