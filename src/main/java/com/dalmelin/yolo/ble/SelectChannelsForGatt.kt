/*
 * Hands the GATT to EvxBleManager to select channels and enable notifications.
 */
package com.dalmelin.yolo.ble

import android.bluetooth.BluetoothGatt

suspend fun selectChannelsForGatt(gatt: BluetoothGatt) {
    EvxBleManager.selectChannelsAndEnableNotify(gatt)
}
