/*
 * Reducer that sets lastError to say long data silence triggered an automatic reconnect, leaving
 * other fields unchanged.
 */
package com.dalmelin.yolo.ble

import com.dalmelin.yolo.ble.EvxBleManager.EvxBleState

internal object KeepaliveTimeoutState : (EvxBleState) -> EvxBleState {
    override fun invoke(it: EvxBleState): EvxBleState = it.copy(
        lastError = "连接异常：长时间未收到数据，自动重连",
    )
}
