/*
 * After ConnectedServiceDelayMs, starts service discovery on the given GATT unless discovery was
 * already requested.
 */
package com.dalmelin.yolo.ble

import android.bluetooth.BluetoothGatt
import kotlinx.coroutines.delay

suspend fun requestServicesAfterDelay(gatt: BluetoothGatt) {
    delay(EvxBleManager.ConnectedServiceDelayMs)
    // Skips the request if the manager's GATT was replaced during the delay.
    if (EvxBleManager.gatt === gatt && !EvxBleManager.servicesRequested) {
        EvxBleManager.servicesRequested = true
        runCatching { gatt.discoverServices() }
    }
}
