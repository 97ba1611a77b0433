package com.dalmelin.yolo.ble

import com.dalmelin.yolo.ble.EvxBleManager.EvxBleState

/**
 * Sets reconnecting and drops all readiness flags together, so none stays stale.
 */
internal object ReconnectStartedState : (EvxBleState) -> EvxBleState {
    override fun invoke(it: EvxBleState): EvxBleState = it.copy(
        reconnecting = true,
        connected = false,
        deviceReady = false,
        subscribed = false
    )
}
