package com.dalmelin.yolo.ble

import com.dalmelin.yolo.ble.EvxBleManager.EvxBleState

/**
 * Adds one per call; AutoConnectStartUpdate resets the count to 0.
 */
internal object HeartbeatCountIncrement : (EvxBleState) -> EvxBleState {
    override fun invoke(it: EvxBleState): EvxBleState = it.copy(heartbeatCount = it.heartbeatCount + 1)
}
