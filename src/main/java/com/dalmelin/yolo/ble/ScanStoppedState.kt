/*
 * Reducer that clears only the scanning flag, leaving lastError and connection fields untouched.
 */
package com.dalmelin.yolo.ble

import com.dalmelin.yolo.ble.EvxBleManager.EvxBleState

internal object ScanStoppedState : (EvxBleState) -> EvxBleState {
    override fun invoke(it: EvxBleState): EvxBleState = it.copy(scanning = false)
}
