/*
 * Waits 500 ms, disconnects and closes the current GATT if there is one, then resets the manager's
 * state and logs a disconnect marker.
 */
package com.dalmelin.yolo.ble

import kotlinx.coroutines.delay

suspend fun disconnectJob() {
    delay(500)
    val g = EvxBleManager.gatt
    // Without a GATT, only release and report.
    if (g == null) {
        EvxBleManager.closeGatt()
        EvxBleManager.updateState(DisconnectedUpdate)
        EvxBleManager.pushLog("TX", "[已断开]")
        return
    }
    runCatching { g.disconnect() }
    // Give the stack time to finish the disconnect before closing
    delay(600)
    runCatching { g.close() }
    EvxBleManager.closeGatt()
    EvxBleManager.updateState(DisconnectedUpdate)
    EvxBleManager.pushLog("TX", "[已断开]")
}
