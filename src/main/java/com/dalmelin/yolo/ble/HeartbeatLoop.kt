/*
 * Sends a heartbeat each interval while state shows connected and write-ready, starting one
 * interval in, and returns once the given scope stops being active.
 */
package com.dalmelin.yolo.ble

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

/**
 * 心跳循环：每 5 秒一次，在已连接且可写时发送心跳，scope 失效即退出
 */
internal suspend fun heartbeatLoop(scope: CoroutineScope) {
  if (!scope.isActive) return
  delay(EvxBleManager.HEARTBEAT_INTERVAL_MS)
  while (true) {
    val s = EvxBleManager.state.value
    if (s.connected && s.writeReady) EvxBleManager.commander.heartbeat()
    if (!scope.isActive) return
    delay(EvxBleManager.HEARTBEAT_INTERVAL_MS)
  }
}
