package com.dalmelin.yolo.ble

import com.dalmelin.yolo.ble.EvxBleManager.EvxBleState

internal object LinkDownUpdate : (EvxBleState) -> EvxBleState {
    override fun invoke(it: EvxBleState): EvxBleState {
        // Clears the link flags only; connecting and lastError keep their values.
        return it.copy(connected = false, notifyReady = false, writeReady = false)
    }
}
