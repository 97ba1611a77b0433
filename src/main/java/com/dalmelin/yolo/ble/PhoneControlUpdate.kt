/*
 * State reducer that copies its constructor flag into phoneControl when it is applied.
 */
package com.dalmelin.yolo.ble

import com.dalmelin.yolo.ble.EvxBleManager.EvxBleState

internal class PhoneControlUpdate(
    private val on: Boolean,
) : (EvxBleState) -> EvxBleState {
    /**
     * Changes only phoneControl.
     */
    override fun invoke(it: EvxBleState): EvxBleState {
        return it.copy(phoneControl = on)
    }
}
