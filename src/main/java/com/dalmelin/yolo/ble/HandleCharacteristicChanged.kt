/*
 * Passes bytes from a characteristic notification to EvxBleManager's receive handling.
 */
package com.dalmelin.yolo.ble

suspend fun handleCharacteristicChanged(data: ByteArray) {
    EvxBleManager.handleReceivedData(data)
}
