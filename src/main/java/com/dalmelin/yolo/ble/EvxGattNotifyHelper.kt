package com.dalmelin.yolo.ble

import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic

/**
 * 服务发现后开启通知：通道（FFF0/FFF2/FFF1）尚未选定时 [c] 为空，由管理器先选通道，
 * 再写 CCC（indicate 优先）、3 次退避重试，最后 onNotifyReady。
 */
internal object EvxGattNotifyHelper {
    suspend fun enableNotifyOnDeviceIfPresent(g: BluetoothGatt, @Suppress("UNUSED_PARAMETER") c: BluetoothGattCharacteristic?) =
        EvxBleManager.selectChannelsAndEnableNotify(g)
}
