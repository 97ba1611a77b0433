/*
 * Requests an RSSI read each interval while connected, first after one interval; read exceptions
 * are swallowed, and the loop returns once the scope goes inactive.
 */
package com.dalmelin.yolo.ble

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

/**
 * RSSI 轮询循环：每 10 秒一次，已连接时读取远端 RSSI，scope 失效即退出
 */
internal suspend fun rssiPollLoop(scope: CoroutineScope) {
  if (!scope.isActive) return
  delay(EvxBleManager.RSSI_INTERVAL_MS)
  while (true) {
    if (EvxBleManager.state.value.connected) runCatching { EvxBleManager.gatt?.readRemoteRssi() }
    if (!scope.isActive) return
    delay(EvxBleManager.RSSI_INTERVAL_MS)
  }
}
