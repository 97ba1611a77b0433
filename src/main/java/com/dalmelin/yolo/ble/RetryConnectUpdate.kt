package com.dalmelin.yolo.ble

import com.dalmelin.yolo.ble.EvxBleManager.EvxBleState

internal object RetryConnectUpdate : (EvxBleState) -> EvxBleState {
    /**
     * Sets only connecting; the earlier lastError stays.
     */
    override fun invoke(it: EvxBleState): EvxBleState {
        return it.copy(connecting = true)
    }
}
