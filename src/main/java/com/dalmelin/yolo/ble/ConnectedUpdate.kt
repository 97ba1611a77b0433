/*
 * Reducer applied once the link is up: switches connecting to connected and clears lastError.
 */
package com.dalmelin.yolo.ble

import com.dalmelin.yolo.ble.EvxBleManager.EvxBleState

object ConnectedUpdate : (EvxBleState) -> EvxBleState {
    override fun invoke(it: EvxBleState): EvxBleState {
        return it.copy(
            connecting = false,
            connected = true,
            lastError = null
        )
    }
}
