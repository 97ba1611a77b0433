/*
 * Reducer that turns scanning on and clears any earlier lastError, so old failures vanish when a
 * scan begins.
 */
package com.dalmelin.yolo.ble

import com.dalmelin.yolo.ble.EvxBleManager.EvxBleState

internal object ScanStartedState : (EvxBleState) -> EvxBleState {
    override fun invoke(it: EvxBleState): EvxBleState = it.copy(
        scanning = true,
        lastError = null,
    )
}
