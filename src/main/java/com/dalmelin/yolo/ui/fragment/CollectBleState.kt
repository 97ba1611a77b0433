/*
 * Passes each value from ble.state to onState, in the order emitted.
 */
package com.dalmelin.yolo.ui.fragment

internal suspend fun ControlFragment.collectBleState() {
    ble.state.collect { onState(it) }
}
