/*
 * State reducer that clears connecting and records that automatic connection gave up.
 */
package com.dalmelin.yolo.ble

import com.dalmelin.yolo.ble.EvxBleManager.EvxBleState

internal object AutoConnectGaveUpUpdate : (EvxBleState) -> EvxBleState {
    override fun invoke(it: EvxBleState): EvxBleState {
        return it.copy(connecting = false, lastError = "自动连接失败（3 次），已恢复手动模式")
    }
}
