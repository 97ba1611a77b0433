/*
 * Reducer that stores the selected tab index, leaving every other field unchanged.
 */
package com.dalmelin.yolo.ble

import com.dalmelin.yolo.ble.EvxBleManager.EvxBleState

class CurrentTabUpdate(private val tab: Int) : (EvxBleState) -> EvxBleState {
    override fun invoke(it: EvxBleState): EvxBleState {
        return it.copy(currentTab = tab)
    }
}
