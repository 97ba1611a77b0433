package com.dalmelin.yolo.ble

import com.dalmelin.yolo.ble.EvxBleManager.EvxBleState

internal object ReconnectPendingUpdate : (EvxBleState) -> EvxBleState {
    /**
     * Link is down, but connecting stays true because a reconnect follows.
     */
    override fun invoke(it: EvxBleState): EvxBleState =
        it.copy(connecting = true, connected = false, notifyReady = false, writeReady = false)
}
