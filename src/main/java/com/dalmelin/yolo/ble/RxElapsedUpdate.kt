/*
 * State reducer storing milliseconds since the last notification, using the manager's clock and
 * lastRxUptime.
 */
package com.dalmelin.yolo.ble

import com.dalmelin.yolo.ble.EvxBleManager.EvxBleState

internal object RxElapsedUpdate : (EvxBleState) -> EvxBleState {
    override fun invoke(it: EvxBleState): EvxBleState =
        it.copy(lastRxElapsedMs = EvxBleManager.now() - EvxBleManager.lastRxUptime)
}
