package com.dalmelin.yolo.ble

import com.dalmelin.yolo.ble.EvxBleManager.EvxBleState

/**
 * Sets connecting (a reconnect is under way) and drops all readiness flags together, so none stays stale.
 */
internal object ReconnectStartedState : (EvxBleState) -> EvxBleState {
    override fun invoke(it: EvxBleState): EvxBleState = it.copy(
        connecting = true,
        connected = false,
        writeReady = false,
        notifyReady = false
    )
}
