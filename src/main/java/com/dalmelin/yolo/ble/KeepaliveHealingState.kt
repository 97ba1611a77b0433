/*
 * Reducer that sets lastError to a notice that a $M resend is under way after data went silent.
 */
package com.dalmelin.yolo.ble

import com.dalmelin.yolo.ble.EvxBleManager.EvxBleState

internal object KeepaliveHealingState : (EvxBleState) -> EvxBleState {
    override fun invoke(it: EvxBleState): EvxBleState = it.copy(lastError = "数据静默，补发 \$M 自救中…")
}
