package com.dalmelin.yolo.ble

import com.dalmelin.yolo.ble.EvxBleManager.EvxBleState

/**
 * Same result as HandleReceivedData2: the age of the last receive, e.g. now 5000, last 4200 gives
 * 800.
 */
internal object HandleReceivedData3 : (EvxBleState) -> EvxBleState {
    override fun invoke(it: EvxBleState): EvxBleState =
        it.copy(lastRxElapsedMs = EvxBleManager.now() - EvxBleManager.lastRxUptime)
}
