package com.dalmelin.yolo.ble

import com.dalmelin.yolo.ble.EvxBleManager.EvxBleState

internal object OnGattDisconnected7 : (EvxBleState) -> EvxBleState {
    override fun invoke(it: EvxBleState): EvxBleState {
        // Clears the link flags only; isConnecting and errorMessage keep their values.
        return it.copy(connected = false, notifyReady = false, writeReady = false)
    }
}
