/*
 * Only when no user disconnect is flagged and no GATT exists after the reconnect delay, raises the
 * shared attempt count and opens a new LE connection through the shared callback.
 */
package com.dalmelin.yolo.ble

import android.bluetooth.BluetoothDevice
import android.util.Log
import kotlinx.coroutines.delay

/**
 * 断连后延时 3 秒自动重连
 * 仅在非用户主动断开且当前无 GATT 连接时，对 [addr] 对应设备重新发起 LE 连接
 */
internal suspend fun autoReconnect(addr: String) {
  delay(EvxBleManager.RECONNECT_DELAY_MS)
  if (!EvxBleManager.userDisconnect && EvxBleManager.gatt == null) {
    val n = EvxBleManager.state.value.reconnectAttempts + 1
    EvxBleManager.updateState(AutoReconnectStateUpdate(n))
    Log.d("EvxBleManager", "自动重连第 $n 次")
    // A missing context, adapter or device ends this silently, after the attempt was already
    // counted.
    val ctx = EvxBleManager.appContext ?: return
    val ad = EvxBleManager.adapter(ctx) ?: return
    val device = runCatching { ad.getRemoteDevice(addr) }.getOrNull() ?: return
    EvxBleManager.everConnected = false
    EvxBleManager.connectAttempt = 0
    EvxBleManager.gatt = device.connectGatt(ctx, false, EvxBleManager.gattCallback, BluetoothDevice.TRANSPORT_LE)
  }
}
