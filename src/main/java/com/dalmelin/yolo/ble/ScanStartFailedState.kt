/*
 * Reducer for a scan start that threw. It clears scanning, and lastError shows the throwable's
 * message, which reads "null" when the message is null.
 */
package com.dalmelin.yolo.ble

import com.dalmelin.yolo.ble.EvxBleManager.EvxBleState

internal class ScanStartFailedState(
    private val e: Throwable,
) : (EvxBleState) -> EvxBleState {
    override fun invoke(s: EvxBleState): EvxBleState = s.copy(
        scanning = false,
        lastError = "扫描启动失败: ${e.message}",
    )
}
