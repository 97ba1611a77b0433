/*
 * State reducer writing a retry notice; seconds use integer division, so a delayMs of 2500 shows
 * 2s.
 */
package com.dalmelin.yolo.ble

import com.dalmelin.yolo.ble.EvxBleManager.EvxBleState

internal class RetryCountdownUpdate(
    private val delayMs: Long,
) : (EvxBleState) -> EvxBleState {
    override fun invoke(it: EvxBleState): EvxBleState =
        it.copy(lastError = "连接失败，${delayMs / 1000}s 后重试(${EvxBleManager.connectAttempt}/3)")
}
