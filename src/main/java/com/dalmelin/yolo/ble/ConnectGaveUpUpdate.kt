/*
 * State reducer that clears connecting and records a final connect failure, keeping other fields.
 */
package com.dalmelin.yolo.ble

import com.dalmelin.yolo.ble.EvxBleManager.EvxBleState

internal object ConnectGaveUpUpdate : (EvxBleState) -> EvxBleState {
    override fun invoke(it: EvxBleState): EvxBleState = it.copy(
        connecting = false,
        lastError = "连接失败（已重试 3 次）：可能设备正被占用/距离过远"
    )
}
