/*
 * State reducer marking notifications ready; write readiness follows whether the manager holds a
 * write characteristic.
 */
package com.dalmelin.yolo.ble

import com.dalmelin.yolo.ble.EvxBleManager.EvxBleState

internal object NotifyReadyUpdate : (EvxBleState) -> EvxBleState {
    override fun invoke(it: EvxBleState): EvxBleState {
        return it.copy(notifyReady = true, writeReady = EvxBleManager.writeCharacteristic != null)
    }
}
