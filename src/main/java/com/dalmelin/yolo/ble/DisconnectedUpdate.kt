package com.dalmelin.yolo.ble

import com.dalmelin.yolo.ble.EvxBleManager.EvxBleState

/**
 * Every other field, currentTab included, takes its constructor default.
 */
object DisconnectedUpdate : (EvxBleState) -> EvxBleState {
    override fun invoke(it: EvxBleState): EvxBleState {
        // Fresh state; only the last error survives the disconnect
        return EvxBleState(
            lastError = it.lastError
        )
    }

}
