package com.dalmelin.yolo.ble

import com.dalmelin.yolo.ble.EvxBleManager.EvxBleState

/**
 * Drops the same readiness flags as ReconnectStartedState but leaves connecting and lastError as they are.
 */
internal object ReconnectResetState : (EvxBleState) -> EvxBleState {
    override fun invoke(it: EvxBleState): EvxBleState = it.copy(
        connected = false,
        writeReady = false,
        notifyReady = false,
    )
}
