/*
 * Suspends collecting BLE states, handling each before re-rendering BLE view and overlay.
 */
package com.dalmelin.yolo.ui.activity

internal suspend fun EvxControlActivity.observeBleState() {
    ble.state.collect {
        onStateArrived(it)
        renderBle(it)
        renderOverlay()
    }
}
