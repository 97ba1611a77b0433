package com.dalmelin.yolo.ble

import com.dalmelin.yolo.ble.EvxBleManager.EvxBleState

internal object RetryConnectUpdate : (EvxBleState) -> EvxBleState {
    /**
     * Sets only isConnecting; the earlier errorMessage stays.
     */
    override fun invoke(it: EvxBleState): EvxBleState {
        return it.copy(connecting = true)
    }
}
