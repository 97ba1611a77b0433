/*
 * Waits SCAN_WINDOW_MS and then stops the scan. Cancelling during the delay skips the stop.
 */
package com.dalmelin.yolo.ble

import kotlinx.coroutines.delay

internal suspend fun stopScanAfterDelay() {
    delay(EvxBleManager.SCAN_WINDOW_MS)
    EvxBleManager.stopScan()
}
