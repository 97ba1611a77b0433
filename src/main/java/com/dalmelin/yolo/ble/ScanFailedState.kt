/*
 * Reducer for a failed scan that holds the platform error code. It clears scanning and records
 * that code in lastError.
 */
package com.dalmelin.yolo.ble

import com.dalmelin.yolo.ble.EvxBleManager.EvxBleState

internal class ScanFailedState(
    private val errorCode: Int,
) : (EvxBleState) -> EvxBleState {
    override fun invoke(it: EvxBleState): EvxBleState = it.copy(
        scanning = false,
        lastError = "扫描启动失败: $errorCode",
    )
}
